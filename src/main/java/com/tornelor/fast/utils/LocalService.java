package com.tornelor.fast.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Takes the notification times that Replace(Native)Activity send (extras tpcN, tpgN and tpqN,
 * epoch ms), stores each under its key and sets an alarm for it that NotifyBroadCast receives.
 */
public class LocalService extends Service {

	static final String EXTRA_KIND = "kind";
	static final String EXTRA_INDEX = "index";
	// comeback, more games and quick play, with the request codes onResume cancels
	private static final String[] KINDS = {"tpc", "tpg", "tpq"};
	private static final int[] REQUEST_CODES = {100, 200, 400};

	static int requestCode(String kind, int index) {
		for (int i = 0; i < KINDS.length; i++)
			if (KINDS[i].equals(kind))
				return REQUEST_CODES[i] + index;
		return -1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			SharedPreferences.Editor ed = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
			for (String kind : KINDS) {
				for (int index = 0; intent.hasExtra(kind + index); index++) {
					long time = intent.getLongExtra(kind + index, -1);
					ed.putLong(kind + index, time);
					Intent notify = new Intent(this, NotifyBroadCast.class)
							.putExtra(EXTRA_KIND, kind).putExtra(EXTRA_INDEX, index);
					alarmManager.set(AlarmManager.RTC_WAKEUP, time,
							PendingIntent.getBroadcast(this, requestCode(kind, index), notify, 0));
					if (StaticHelper.DEBUG_NOTIFICATION)
						System.out.println("FAST NOTIFICATION alarm " + kind + index + " at " + time);
				}
			}
			ed.commit();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
