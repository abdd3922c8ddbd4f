/*
 * Small replacement for Google Analytics' campaign receiver: it keeps the install referrer it
 * receives in its own preferences.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	public static final String PREFERENCES = "com.google.android.gms.analytics.campaign";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
	}
}
