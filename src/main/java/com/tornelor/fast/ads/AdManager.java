package com.tornelor.fast.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tornelor.fast.activities.StoreCheckerActivity;
import com.tornelor.fast.utils.StaticHelper;

/**
 * The ad on a fresh start (the store page) and how the more-games page was opened.
 */
public class AdManager {

	private static AdManager instance;

	private Context context;
	private String type;

	public static synchronized AdManager getInstance() {
		if (instance == null)
			instance = new AdManager();
		return instance;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Opens the store page when the settings give one and the user has not ticked it off there
	 * (StoreCheckerActivity writes ShowIt).
	 */
	public void show(Activity activity) {
		if (StaticHelper.STORE_WEBVIEW_URL == null)
			return;
		if (!context.getSharedPreferences("StoreChecker", Context.MODE_PRIVATE).getBoolean("ShowIt", true))
			return;
		activity.startActivity(new Intent(activity, StoreCheckerActivity.class));
	}

	/** Keeps how the more-games page was opened: "Native", "Banner" or "Notification". */
	public void show(Activity activity, String type) {
		this.type = type;
	}

	/** Query parameters for the more-games page, or null before any. */
	public String getExtraParams(Context context) {
		return type == null ? null : "type=" + type;
	}
}
