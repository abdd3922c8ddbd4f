package com.tornelor.fast.utils;

import android.app.Activity;
import android.content.Context;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Settings and shared state of the fast SDK. The settings come from one assets file, read once
 * per process: each line is KEY=value, the key being the name of a field below, lists
 * comma-separated. A key that the file leaves out keeps the field's default.
 */
public class StaticHelper {

	public static final String SETTINGS_PATH = "fast_settings.properties";

	public static final int TYPE_GMGNOT = 1001;
	public static final int REQUEST_PERMISSION = 1002;

	public static boolean DEBUG_GMG, DEBUG_OBB, DEBUG_REPLACEACTIVITY, DEBUG_NOTIFICATION,
			DEBUG_PERMISSIONS, DEBUG_QUICK, DEBUG_INTENT_HANDLER, DEBUG_ANALYTICS;

	// Expansion file
	public static String URL_OBB;
	public static long OBB_SIZE;
	public static String RENAME_OBB;
	/** The address ObbDlActivity pings to find out whether it is online. */
	public static String PING_ADDRESS = "8.8.8.8";
	public static boolean MOB, CHECK_PERMISSIONS, DO_NOT_LAUNCH_FROM_OBB_IN_PAUSE, KILL_PROCESS;

	// Local notifications, in minutes from the moment the user leaves
	public static long[] PUSH_TIME_COMEBACK, PUSH_TIME_GMG, PUSH_QUICK_TIME;
	public static boolean ON_PAUSE_NOT_CALLED;

	// Store page
	public static String STORE_URL, STORE_HEADER, STORE_CAMPAIGN, STORE_WEBVIEW_URL;

	// More games
	public static String CHANNEL_ID;
	public static String LIST_PHP = "list.php";
	public static String MON_LANG, MON_SHOPURL, REPLACEURL_BROWSER_ACT, FORCE_URL_ACT;
	public static boolean BLOCK_GMG, ENGINE_BLOCK_GMG, DO_NOT_OPEN_INTENT, USEBROWSER, DISNEY_MOREGAME, MON;

	// Activities
	public static boolean MULTIPLE_ACT, REMOVE_HAS_STOPPED_DIALOG, ONM, CRYPT_DATA;
	/** SHA-256 fingerprint of the certificate the app must be signed with. */
	public static String SIGNATURE;

	// Shared state
	public static boolean multiActPause;
	public static Context Ctx;
	static Activity KSAct;
	private static boolean loaded;

	public static void setup(Context context) {
		Ctx = context;
		setup();
	}

	public static synchronized void setup() {
		if (loaded || Ctx == null)
			return;
		loaded = true;
		Properties settings = new Properties();
		try {
			settings.load(new StringReader(AssetLoader.readAsset(SETTINGS_PATH, Ctx)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (String key : settings.stringPropertyNames()) {
			String value = settings.getProperty(key).trim();
			try {
				Field field = StaticHelper.class.getField(key);
				Class<?> type = field.getType();
				if (type == boolean.class)
					field.setBoolean(null, Boolean.parseBoolean(value));
				else if (type == long.class)
					field.setLong(null, Long.parseLong(value));
				else if (type == String.class)
					field.set(null, value);
				else if (type == long[].class) {
					String[] parts = value.split(",");
					long[] list = new long[parts.length];
					for (int i = 0; i < parts.length; i++)
						list[i] = Long.parseLong(parts[i].trim());
					field.set(null, list);
				}
			} catch (Exception e) {
				// an unknown key or a value of the wrong form leaves the default
				System.out.println("FAST settings: ignored " + key + "=" + value);
			}
		}
	}

	public static boolean hasContext() {
		return Ctx != null;
	}

	/** Keeps the activity that UnCaughtException finishes. */
	public static void setKSAct(Activity activity) {
		KSAct = activity;
	}

	public static String getUrlObb() {
		return URL_OBB;
	}

	public static long GetObbSize() {
		return OBB_SIZE;
	}
}
