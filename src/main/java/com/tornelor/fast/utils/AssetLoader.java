/*
 * Turns text keys into strings. getString loads the strings asset into a shared Properties on its
 * first call and then looks each key up there. readAsset reads any asset whole as UTF-8, and
 * StaticHelper also uses it for its settings file. Both methods catch their read errors, so
 * callers get empty or null text instead of an exception.
 */
package com.tornelor.fast.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

/**
 * Texts of the fast SDK, from one assets file of KEY=value lines, and plain text assets.
 */
public class AssetLoader {

	public static final String STRINGS_PATH = "fast_strings.properties";
	public static final String ERROR_PAGE_PATH = "fast_error.html";

	// ObbDlActivity; progressWithTotal holds **VAL** and **VAL1**, progressNoTotal **VAL**
	public static final String progressWithTotal = "progressWithTotal";
	public static final String progressNoTotal = "progressNoTotal";
	public static final String downloadDescription = "downloadDescription";
	public static final String warningTitle = "warningTitle";
	public static final String errorTitle = "errorTitle";
	public static final String networkErrorMessage = "networkErrorMessage";
	public static final String notEnoughSpaceMessage = "notEnoughSpaceMessage";
	public static final String storageErrorMessage = "storageErrorMessage";
	public static final String cancelConfirmMessage = "cancelConfirmMessage";
	public static final String preparingMessage = "preparingMessage";
	public static final String retryButton = "retryButton";
	public static final String cancelButton = "cancelButton";
	public static final String okButton = "okButton";
	public static final String yesButton = "yesButton";
	public static final String noButton = "noButton";
	// the download offer
	public static final String offerMessage = "offerMessage";
	public static final String downloadButton = "downloadButton";
	public static final String exitButton = "exitButton";
	// more-games banner and local notifications
	public static final String moreGamesButton = "moreGamesButton";
	public static final String notifyComeback = "notifyComeback";
	public static final String notifyMoreGames = "notifyMoreGames";
	public static final String notifyQuickPlay = "notifyQuickPlay";

	private static Properties strings;

	/**
	 * The method is synchronized, so two threads can't both find strings null and load it twice.
	 * strings is assigned before the load, so a failed load (for example a null asset text, which
	 * makes StringReader throw) leaves it empty for good, and every later key gives "".
	 */
	public static synchronized String getString(String key, Context context) {
		if (strings == null) {
			strings = new Properties();
			try {
				strings.load(new StringReader(readAsset(STRINGS_PATH, context)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A key missing from the file gives "" rather than null, so callers such as setText always
		// receive a string.
		return strings.getProperty(key, "");
	}

	/** The asset at path as UTF-8 text, or null when it can't be read. */
	public static String readAsset(String path, Context context) {
		try {
			InputStream in = context.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream, so an
			// asset of any size is read whole.
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
