/*
 * The native-activity counterpart of the plain replacement activity, built on
 * ControlledNativeActivity, with the same lifecycle flow over StaticHelper's shared state.
 * onCreate registers the activity as Ctx and through setKSAct, defers a signature check, runs both
 * setup calls, shows an ad unless the activity is being recreated, and sends notification times to
 * LocalService when ON_PAUSE_NOT_CALLED is set. When that flag is clear, onPause sends the times
 * instead and onResume cancels the NotifyBroadCast broadcasts and stores -1 under each tpc, tpg
 * and tpq key. multiActPause, set in onPause, decides whether a later onCreate shows the ad when
 * MULTIPLE_ACT holds.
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

public class ReplaceNativeActivity extends ControlledNativeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY ReplaceActivity onCreate");

		// The static Ctx is taken over by this activity here and in onResume; onDestroy resets it
		// only if no other activity has replaced it.
		com.tornelor.fast.utils.StaticHelper.Ctx = this;
		com.tornelor.fast.utils.StaticHelper.setKSAct(this);

		if (com.tornelor.fast.utils.StaticHelper.ONM && com.tornelor.fast.utils.StaticHelper.CRYPT_DATA) {
			// The verification is posted to the main thread's queue, so it runs after onCreate
			// returns, and only when ONM and CRYPT_DATA are both true.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					com.tornelor.fast.utils.SignatureUtil.verify(ReplaceNativeActivity.this);
				}
			});
		}
		com.tornelor.fast.utils.StaticHelper.setup();

		// The ad appears only on a first creation (no saved state), and, when MULTIPLE_ACT is set,
		// only before any onPause has set multiActPause.
		if (savedInstanceState == null && (!com.tornelor.fast.utils.StaticHelper.MULTIPLE_ACT || !com.tornelor.fast.utils.StaticHelper.multiActPause)) {
			AdManager adManager = AdManager.getInstance();
			adManager.setContext(this);
			adManager.show(this);
		}

		// setup(this) runs before the PUSH_* arrays are read, as does the no-argument setup above
		// it.
		com.tornelor.fast.utils.StaticHelper.setup(this);

		// Hand the notification times (in minutes from now) to the local service
		if (com.tornelor.fast.utils.StaticHelper.ON_PAUSE_NOT_CALLED ) {
			if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null || com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null || com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
				// The three lists share one intent; each extra key is the list prefix plus the
				// entry index, so a list of two comeback times adds tpc0 and tpc1.
				Intent i = new Intent(this, com.tornelor.fast.utils.LocalService.class);
				String notificationTest = "FAST NOTIFICATION notificationTest";
				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK.length; i1++) {
						// Minutes are turned into an absolute time: an entry of 5 is stored as now
						// + 5 * 1000 * 60, that is 300,000 ms after the current wall-clock time.
						i.putExtra("tpc" + i1, System.currentTimeMillis() + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK[i1] * 1000 * 60);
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
						i.putExtra("tpq" + i1, System.currentTimeMillis() + com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME[i1] * 1000 * 60);
						notificationTest = notificationTest + " CurrentTime: " + com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME[i1] + " " + i1+ ") QUICK";
					}
				}
				// The accumulated notificationTest text is printed only under DEBUG_NOTIFICATION.
				if (com.tornelor.fast.utils.StaticHelper.DEBUG_NOTIFICATION) System.out.println(notificationTest);
				startService(i);
			}
		}
		// Set at the very end, so exceptions raised earlier in onCreate still go to the handler
		// that was in place before.
		if (com.tornelor.fast.utils.StaticHelper.REMOVE_HAS_STOPPED_DIALOG) Thread.setDefaultUncaughtExceptionHandler(new com.tornelor.fast.utils.UnCaughtException());
	}


	@Override
	public void onResume() {
		super.onResume();

		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onResume");
		// Back in the app: cancel pending notification alarms and clear their stored times
		if (!com.tornelor.fast.utils.StaticHelper.ON_PAUSE_NOT_CALLED ) {
			// Cancelling runs only when onPause is the scheduling point. Any failure is swallowed
			// by the outer catch, so onResume always reaches the Ctx assignment below.
			try {
				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null || com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null || com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

					// Each stored time is overwritten with -1 in the package-named preferences,
					// and commit saves them synchronously.
					SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();

					if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null) {
						// The request codes run from 100 for comeback, 200 for GMG and 400 for
						// quick entries, one per index. A PendingIntent is found only with the
						// same code and an equal NotifyBroadCast intent.
						int requestCode = 100;
						for (int i = 0; i < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK.length; i++) {
							try {
								Intent i1 = new Intent(this, com.tornelor.fast.utils.NotifyBroadCast.class);
								// With flags 0 this returns the matching broadcast PendingIntent
								// or creates one; cancel() and alarmManager.cancel then remove the
								// token and its alarm.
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
		// Reassigned on every resume, so Ctx follows whichever of these activities was last
		// brought to the foreground.
		com.tornelor.fast.utils.StaticHelper.Ctx = this;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onStop");
	}

	@Override
	public void onPause() {
		// Here the superclass onPause runs first, and the flag and the service call follow it.
		super.onPause();
		if (com.tornelor.fast.utils.StaticHelper.DEBUG_REPLACEACTIVITY) System.out.println("FAST REPLACEACTIVITY onPause");
		// A later onCreate reads this to skip the ad while MULTIPLE_ACT is set.
		com.tornelor.fast.utils.StaticHelper.multiActPause = true;
		if (!com.tornelor.fast.utils.StaticHelper.ON_PAUSE_NOT_CALLED ) {
			if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null || com.tornelor.fast.utils.StaticHelper.PUSH_TIME_GMG != null || com.tornelor.fast.utils.StaticHelper.PUSH_QUICK_TIME != null) {
				// Times are measured from the pause, so a new schedule is sent on every trip to
				// the background; onResume cancels it by request code.
				Intent i = new Intent(this, com.tornelor.fast.utils.LocalService.class);
				String notificationTest = "FAST NOTIFICATION notificationTest";
				if (com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK != null) {
					for (int i1 = 0; i1 < com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK.length; i1++) {
						i.putExtra("tpc" + i1, System.currentTimeMillis() + com.tornelor.fast.utils.StaticHelper.PUSH_TIME_COMEBACK[i1] * 1000 * 60);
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
	}

	/**
	 * This override and the next two only pass through to the superclass.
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
