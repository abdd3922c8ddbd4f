/*
 * Runs when an alarm set by LocalService fires. The kind and index extras name the preferences key
 * LocalService stored, such as tpg0. A key that reads -1, whether absent or cleared, ends the
 * call. Otherwise the kind picks both the screen the notification opens and the text key shown.
 */
package com.tornelor.fast.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.tornelor.fast.activities.MoreGamesAct;
import com.tornelor.fast.activities.QuickPlayActivity;

/**
 * Posts the local notification of an alarm that LocalService set, unless its stored time has
 * been cleared since.
 */
public class NotifyBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String kind = intent.getStringExtra(LocalService.EXTRA_KIND);
		int index = intent.getIntExtra(LocalService.EXTRA_INDEX, 0);
		if (kind == null || context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getLong(kind + index, -1) == -1)
			return;

		Intent open;
		String line;
		if (kind.equals("tpg")) {
			open = new Intent(context, MoreGamesAct.class).putExtra("fromNotification", true).putExtra("notification", true);
			line = AssetLoader.notifyMoreGames;
		} else if (kind.equals("tpq")) {
			open = new Intent(context, QuickPlayActivity.class);
			line = AssetLoader.notifyQuickPlay;
		} else {
			// Any other kind, tpc included, opens the app's launch activity.
			open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			line = AssetLoader.notifyComeback;
		}
		// The flag is needed because the activity is started from a receiver's context, which is
		// not an activity.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// requestCode adds the index to the kind's base, e.g. tpq1 gives 400 + 1 = 401. That
		// number is both the notification id and the PendingIntent code, so a repeat of the same
		// kind and index replaces the earlier notification.
		int id = LocalService.requestCode(kind, index);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(AppNameResolver.getInstance().getAppName(context))
				.setContentText(AssetLoader.getString(line, context))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open, 0));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.build());
	}
}
