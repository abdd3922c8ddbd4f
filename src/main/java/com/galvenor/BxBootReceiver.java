/*
 * Runs after device boot and re-arms the repeating alarm that broadcasts to StartBxService, which
 * in turn starts BxService. The alarm is set only when GameNotificationsManager has a next
 * notification and the stored repeat count is still below the stored maximum. These are the same
 * preference keys BxService reads and increments.
 */
package com.galvenor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galvenor.gameNotifications.GameNotification;
import com.galvenor.gameNotifications.GameNotificationsManager;

import java.util.Calendar;

public class BxBootReceiver extends BroadcastReceiver {  
	@Override  
	public void onReceive(Context context, Intent intent) 
	{
		Log.v("BxAds", "Boot Completed executing...");
		
		GameNotification gn = GameNotificationsManager.GetNextGameNotification(context);
		
		int maxRepeats = PreferenceManager.getDefaultSharedPreferences(context).getInt("game_notifications_max_repeats", 0);
		int currentRepeat = PreferenceManager.getDefaultSharedPreferences(context).getInt("game_notifications_current_repeats", 0);
		
		// Example: with max_repeats 3 and current_repeats 3, no alarm is set; with both keys
		// absent, 0 < 0 fails, so nothing is scheduled.
		if(gn != null && currentRepeat < maxRepeats)
		{
			// Schedule the notification service again
			int timerSeconds = PreferenceManager.getDefaultSharedPreferences(context).getInt("game_notifications_repeat_time", 0);
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent notifI = new Intent(context, StartBxService.class);
			
			// FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so an alarm left
			// over from before boot cannot fire alongside this one.
			PendingIntent pendingNotifIntent = PendingIntent.getBroadcast(context, 0, notifI, PendingIntent.FLAG_CANCEL_CURRENT);
			Calendar calendar = Calendar.getInstance();
			// The first alarm comes about an hour after boot, then every repeat_time seconds;
			// 86400 gives 86,400,000 ms. The product is a long, so long repeat times don't overflow.
			calendar.add(Calendar.SECOND, 3600);
			alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), timerSeconds * 1000L, pendingNotifIntent); //INEXACT
		}

	}  
}
