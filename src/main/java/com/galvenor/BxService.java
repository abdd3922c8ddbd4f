/*
 * Started by StartBxService on each alarm. It posts the next GameNotification only when the game
 * activity is not running and notifications are enabled in the preferences. After each post it
 * raises the stored repeat counter, which BxBootReceiver also reads, and it stops itself after
 * every start.
 */
package com.galvenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galvenor.gameNotifications.GameNotification;
import com.galvenor.gameNotifications.GameNotificationsManager;

public class BxService  extends Service
{
	Thread _thisThread = null;
	
	@Override
	public void onCreate()
    {
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.v("BxAds","GameNotifications onStartCommand");
		
	    // isAppRunning is a static flag, so it reflects the activity only in this process.
	    boolean appRunning = BxActivity.isAppRunning();
		if(!appRunning)
		{
			int active = PreferenceManager.getDefaultSharedPreferences(this).getInt("game_notifications_active", 0);
			if(active == 1) // 1 if enabled, 0 if disabled
				SendGameNotification(intent);
		}
		// The service ends after each run, and START_NOT_STICKY keeps the system from recreating
		// it if it is killed.
		BxService.this.stopService(intent);
	    return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		
	}
	
	/**
	 * Returns false only when an exception is thrown; it also returns true when nothing was sent.
	 */
	boolean SendGameNotification(Intent intent)
	{
		try
		{
			GameNotification gn = GameNotificationsManager.GetNextGameNotification(this);
			
			int maxRepeats = PreferenceManager.getDefaultSharedPreferences(this).getInt("game_notifications_max_repeats", 0);
			int currentRepeat = PreferenceManager.getDefaultSharedPreferences(this).getInt("game_notifications_current_repeats", 0);
			
			if(gn == null)
				Log.v("BxAds","GameNotifications NULL !!");
			else
				Log.v("BxAds","GameNotifications - MaxRepeats: " + maxRepeats + " - CurrentRepeat: " + currentRepeat);
			
			// Example: with max 5 and current 2, a notification is posted and 3 is stored; once
			// current reaches 5, nothing more is sent. Nothing in this service resets the counter.
			if(gn != null && currentRepeat < maxRepeats)
			{
				// The message is used as both the ticker and the text. The empty link makes the
				// tap open the app's launch activity, and the id is used as both the badge number
				// and the notification id.
				SendNotification(gn.get_gameNotificationMessage(), 
						gn.get_gameNotificationTitle(),
						gn.get_gameNotificationMessage(),
						gn.get_gameNotificationIconName(), 
						"",
						false, 
						gn.get_gameNotificationId());
				
				// Increase repeat count
				SharedPreferences.Editor editme = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editme.putInt("game_notifications_current_repeats", currentRepeat+1);
				editme.commit();
			}
		}
		catch(Exception e){
			return false;
		}
		return true;
	}
	
	public void SendNotification(String ticker, 
            					String title, 
            					String text, 
            					String icon,
            					String NotificationLink,
            					boolean sticky, 
            					int numId) 
	{
        
		// A null, empty or "-" icon name falls back to this named drawable before the resource
		// lookup.
		if (icon == null || icon.isEmpty() || icon.equals("-"))
			icon = "ic_stat_notify_msg";
		int icon_id = 0;
		
		try{
			// getIdentifier returns 0 rather than throwing for a missing name, which falls back
			// to app_icon too.
			icon_id = getResources().getIdentifier(icon, "drawable", getPackageName());
			if (icon_id == 0)
				icon_id = getResources().getIdentifier("app_icon", "drawable", getPackageName());
		}catch(Exception e){
			icon_id = getResources().getIdentifier("app_icon", "drawable", getPackageName());  
		}
		
	    long when = System.currentTimeMillis();
	  
	    
	    Intent openIntent ;
	    // With no link, a tap opens the launch activity; otherwise it sends a custom VIEW action
	    // carrying the link as its URI.
	    if ((NotificationLink == null) || (NotificationLink.isEmpty())){
	    	openIntent =   getPackageManager().getLaunchIntentForPackage(getPackageName());
	    }
	    else{
	    	openIntent = new Intent("com.mastercomlimited.racethetraffic.intent.action.VIEW", Uri.parse(NotificationLink));
	    }
	    
	    PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent, 0);
	    
	    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(icon_id)
	            .setContentTitle(title).setContentText(text).setTicker(ticker).setWhen(when)
	            .setNumber(numId).setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(pi);
	    
	    // For sticky notifications, swiping one away fires the same intent a tap would.
	    if(sticky)
	        builder.setDeleteIntent(pi);
	    
	    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	    // Posting with the same numId replaces the notification already shown under that id.
	    nm.notify(numId, builder.build());
	}
}
