/*
 * An Android activity that ties itself into the shared StaticHelper state and drives ads and
 * scheduled notifications through its lifecycle. onCreate stores this activity as
 * StaticHelper.Ctx, passes it to setKSAct, queues a signature check, runs both setup calls and
 * shows an ad on a fresh start. When ON_PAUSE_NOT_CALLED is set, onCreate also hands the
 * notification times to LocalService. Otherwise onPause sends them each time the activity leaves
 * the foreground, and onResume cancels the matching NotifyBroadCast broadcasts and writes -1 under
 * the tpc, tpg and tpq keys. onPause also sets multiActPause, which a later onCreate reads when
 * deciding on the ad.
 */
package com.tornelor.fast.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.tornelor.fast.ads.AdManager;

public class ReplaceActivity extends ControlledActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onCreate");

		// Ctx is a shared static reference: it is set again in onResume, and onDestroy clears it
		// only while it still points at this instance.
		com.tornelor.fast.utils.StaticHelper.Ctx = this;
		com.tornelor.fast.utils.StaticHelper.setKSAct(this);

		if (com.tornelor.fast.utils.StaticHelper.ONM && com.tornelor.fast.utils.StaticHelper.CRYPT_DATA) {
			// A Handler created on the main thread defers SignatureUtil.verify until onCreate and
			// the current lifecycle step have returned; the check is queued only when both ONM and
			// CRYPT_DATA are set.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					com.tornelor.fast.utils.SignatureUtil.verify(ReplaceActivity.this);
				}
			});
		}
		// The no-argument setup runs before the ad decision and setup(this) runs after it, so both
		// finish before the PUSH_* arrays are read below.
		com.tornelor.fast.utils.StaticHelper.setup();

		// A non-null savedInstanceState means the activity is being recreated, for example after a
		// configuration change, so the ad is shown only on a fresh start; with MULTIPLE_ACT set it
		// is also skipped once an onPause has set multiActPause.
		if (savedInstanceState == null && (!com.tornelor.fast.utils.StaticHelper.MULTIPLE_ACT || !com.tornelor.fast.utils.StaticHelper.multiActPause)) {
			AdManager adManager = AdManager.getInstance();
			adManager.setContext(this);
			adManager.show(this);
		}

		com.tornelor.fast.utils.StaticHelper.setup(this);

		// Hand the notification times (in minutes from now) to the local service
		if (com.tornelor.fast.utils.StaticHelper.ON_PAUSE_NOT_CALLED ) {
			if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null || com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null || com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
				// One explicit intent carries every list, with extras keyed by list prefix and
				// index (tpc0, tpc1, tpg0 and so on), so entries from different lists never
				// overwrite each other.
				Intent i = new Intent(this, com.tornelor.fast.utils.LocalService.class);
				i.setPackage(getPackageName());
				String notificationTest = "FAST NOTIFICATION notificationTest";

				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK.length; i1++) {
						// Each entry, in minutes from now, becomes an absolute wall-clock time in
						// milliseconds: an entry of 30 gives now + 30 * 1000 * 60 = now +
						// 1,800,000 ms.
						i.putExtra("tpc" + i1, System.currentTimeMillis() + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK[i1] * 1000 * 60);
						// notificationTest collects every entry with its index and list label into
						// one line, which is printed only when DEBUG_NOTIFICATION is set.
						notificationTest = notificationTest + " CurrentTime: " + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK[i1] + " " + i1+ ") Comeback";
					}
				}
				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG.length; i1++) {
						i.putExtra("tpg" + i1, System.currentTimeMillis() + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG[i1] * 1000 * 60);
						notificationTest = notificationTest + " CurrentTime: " + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG[i1] + " " + i1 + ") GMG";
					}
				}
				if (com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME.length; i1++) {
						i.putExtra("tpq" + i1, System.currentTimeMillis() +  com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME[i1] * 1000 * 60);
						notificationTest = notificationTest + " CurrentTime: " + com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME[i1] + " " + i1+ ") QUICK";
					}
				}
				if (com.tornelor.fast.utils.StaticHelper.DEBUG_NOTIFICATION) System.out.println(notificationTest);
				// Reached only when at least one list is non-null; a null or empty list adds no
				// extras.
				startService(i);
			}
		}

		// Installed last, so an exception thrown earlier in onCreate still reaches the previous
		// default handler; the new handler covers every thread that has none of its own.
		if (com.tornelor.fast.utils.StaticHelper.REMOVE_HAS_STOPPED_DIALOG) Thread.setDefaultUncaughtExceptionHandler(new com.tornelor.fast.utils.UnCaughtException());
	}

	@Override
	public void onStart() {
		super.onStart();
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onResume");
		// Back in the app: cancel pending notification alarms and clear their stored times
		if (!com.tornelor.fast.utils.StaticHelper.ON_PAUSE_NOT_CALLED ) {
			// With ON_PAUSE_NOT_CALLED set, the times were sent in onCreate and nothing is
			// cancelled here. The outer catch keeps any failure in this block inside onResume, so
			// Ctx below is still assigned.
			try {
				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null || com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null || com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

					// Preferences named after the package: each index of each list gets -1, and
					// commit writes all of them synchronously before onResume goes on.
					SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();

					if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null) {
						// Comeback entries use request codes 100 + index, GMG entries 200 + index
						// and quick entries 400 + index. A PendingIntent matches only one with the
						// same request code and an equal intent, so only broadcasts registered
						// that way are reached.
						int requestCode = 100;
						for (int i = 0; i < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK.length; i++) {
							try {
								Intent i1 = new Intent(this, com.tornelor.fast.utils.NotifyBroadCast.class);
								// With flags 0, getBroadcast returns the matching PendingIntent or
								// creates one. Calling cancel() on it and passing it to
								// alarmManager.cancel removes both the token and any alarm set
								// with it.
								PendingIntent notifyIntent = PendingIntent.getBroadcast(this, requestCode, i1, 0);
								notifyIntent.cancel();
								alarmManager.cancel(notifyIntent);
							} catch (Throwable t) {
								if (com.tornelor.fast.utils.StaticHelper.DEBUG_NOTIFICATION) t.printStackTrace();
							}
							ed.putLong("tpc" + i, -1);
							requestCode++;
						}
					}
					if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null) {
						int requestCode = 200;
						for (int i = 0; i < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG.length; i++) {
							try {
								Intent i1 = new Intent(this, com.tornelor.fast.utils.NotifyBroadCast.class);
								PendingIntent notifyIntent = PendingIntent.getBroadcast(this, requestCode, i1, 0);
								notifyIntent.cancel();
								alarmManager.cancel(notifyIntent);
							} catch (Throwable t) {
								if (com.tornelor.fast.utils.StaticHelper.DEBUG_NOTIFICATION) t.printStackTrace();
							}
							ed.putLong("tpg" + i, -1);
							requestCode++;
						}
					}
					if (com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
						int requestCode = 400;
						for (int i = 0; i <  com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME.length; i++) {
							try {
								Intent i1 = new Intent(this, com.tornelor.fast.utils.NotifyBroadCast.class);
								PendingIntent notifyIntent = PendingIntent.getBroadcast(this, requestCode, i1, 0);
								notifyIntent.cancel();
								alarmManager.cancel(notifyIntent);
							} catch (Throwable t) {
								if (com.tornelor.fast.utils.StaticHelper.DEBUG_NOTIFICATION) t.printStackTrace();
							}
							ed.putLong("tpq" + i, -1);
							requestCode++;
						}
					}
					ed.commit();
				}
			} catch (Throwable t) {
				if (com.tornelor.fast.utils.StaticHelper.DEBUG_NOTIFICATION) t.printStackTrace();
			}
		}
		// Assigned whatever the cancel block did, so Ctx points at this activity again each time
		// it returns to the foreground.
		com.tornelor.fast.utils.StaticHelper.Ctx = this;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onStop");
	}

	@Override
	public void onPause() {

		// Set before anything else in onPause; onCreate reads it to skip the ad on later creations
		// while MULTIPLE_ACT is set.
		com.tornelor.fast.utils.StaticHelper.multiActPause = true;

		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onPause");
		if (!com.tornelor.fast.utils.StaticHelper.ON_PAUSE_NOT_CALLED ) {
			// Runs before the PUSH_* arrays are read, as in onCreate.
			com.tornelor.fast.utils.StaticHelper.setup(this);
			if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null || com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null || com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
				// Builds the same extras as onCreate, but the times are measured from the moment
				// of pausing, so each pause sends a new schedule that onResume later cancels by
				// request code.
				Intent i = new Intent(this, com.tornelor.fast.utils.LocalService.class);
				i.setPackage(getPackageName());
				String notificationTest = "FAST NOTIFICATION notificationTest";
				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK.length; i1++) {
						i.putExtra("tpc" + i1, System.currentTimeMillis() +  com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK[i1] * 1000 * 60);
						notificationTest = notificationTest + " CurrentTime: " + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK[i1] + " " + i1+ ") Comeback";
					}
				}
				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG.length; i1++) {
						i.putExtra("tpg" + i1, System.currentTimeMillis() + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG[i1] * 1000 * 60);
						notificationTest = notificationTest + " CurrentTime: " + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG[i1] + " " + i1+ ") GMG";
					}
				}
				if (com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME.length; i1++) {
						i.putExtra("tpq" + i1, System.currentTimeMillis() + com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME[i1] * 1000 * 60);
						notificationTest = notificationTest + " CurrentTime: " + com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME[i1] + " " + i1+ ") QUICK";
					}
				}
				if (com.tornelor.fast.utils.StaticHelper.DEBUG_NOTIFICATION) System.out.println(notificationTest);
				startService(i);
			}
		}
		// The superclass onPause runs only after the service has been started.
		super.onPause();
	}

	/**
	 * This override and the two that follow only delegate to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCustomContentChanged() {
		super.onCustomContentChanged();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared context lets go of this activity once it is gone.
		if (com.tornelor.fast.utils.StaticHelper.Ctx == this) com.tornelor.fast.utils.StaticHelper.Ctx = null;
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onDestroy");
	}
}
