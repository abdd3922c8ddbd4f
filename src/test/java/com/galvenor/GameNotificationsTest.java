/*
 * Tests the game's own notification chain through the settings it stores in the default shared
 * preferences. setUp writes the title, message, icon, id, active flag and repeat counters, and
 * each test then fires a broadcast, idles the main looper so the queued receiver runs, and reads
 * back the notification manager, the alarm manager or the preferences. The alarm helper follows
 * the started-service intent by hand, because Robolectric only records a started service and does
 * not run it. Boot rescheduling and install-referrer handling are covered the same way: broadcast
 * first, then idle, then assert.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationsTest {

	private Application app;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// TestHost.start gives every test the same base: StaticHelper's public non-final fields go
		// back to their first-seen values and the settings are read again.
		app = TestHost.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// what the game stored
		prefs.edit().putString("game_notifications_title", "Galvenor").putString("game_notifications_message", "Come back!")
				.putString("game_notifications_icon", "").putInt("game_notifications_id", 7)
				.putInt("game_notifications_active", 1).putInt("game_notifications_max_repeats", 3)
				.putInt("game_notifications_current_repeats", 1).commit();
	}

	/** The alarm's broadcast; StartBxService starts BxService, which the host then runs. */
	private void alarm() {
		app.sendBroadcast(new Intent(app, StartBxService.class));
		// The receiver only runs once the main looper idles. Until then there is no started
		// service to read.
		TestHost.idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BxService.class.getName(), service.getComponent().getClassName());
		// Only onStartCommand is driven here, with flags 0 and start id 1. It is the step that may
		// post the notification.
		Robolectric.buildService(BxService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void alarmPostsTheStoredNotificationUpToMaxRepeats() {
		alarm();
		Notification posted = shadowOf(notifications).getNotification(7);
		assertEquals("Galvenor", shadowOf(posted).getContentTitle());
		assertEquals("Come back!", shadowOf(posted).getContentText());
		// An empty icon name falls back to ic_stat_notify_msg. The current-repeat counter also
		// goes up by one, from the stored 1 to 2.
		assertEquals(R.drawable.ic_stat_notify_msg, posted.getSmallIcon().getResId());
		assertEquals(2, prefs.getInt("game_notifications_current_repeats", 0));

		prefs.edit().putString("game_notifications_icon", "not_an_icon").commit();
		alarm();
		// A name that matches no drawable falls back to the app icon instead, so the two fallbacks
		// differ.
		assertEquals(R.drawable.app_icon, shadowOf(notifications).getNotification(7).getSmallIcon().getResId());
		notifications.cancelAll();
		// The setup allows 3 repeats and the count started at 1. The first two alarms each posted,
		// so this third one must post nothing.
		alarm();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void noNotificationWhenInactiveOrWhileTheGameRuns() {
		prefs.edit().putInt("game_notifications_active", 0).commit();
		alarm();
		assertEquals(0, shadowOf(notifications).size());

		prefs.edit().putInt("game_notifications_active", 1).commit();
		// setup() creates, starts and resumes the game activity, so it counts as running while the
		// alarm fires.
		ActivityController<BxActivity> game = Robolectric.buildActivity(BxActivity.class).setup();
		alarm();
		game.pause().stop().destroy();
		assertEquals(0, shadowOf(notifications).size());
		// Neither skipped alarm, inactive or game running, raised the repeat counter.
		assertEquals(1, prefs.getInt("game_notifications_current_repeats", 0));
	}

	@Test
	public void bootSetsTheRepeatingAlarmAgain() {
		prefs.edit().putInt("game_notifications_repeat_time", 3000000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestHost.idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The stored repeat time of 3000000 becomes an interval of 3000000000 ms, so the value is
		// multiplied by 1000 before it is scheduled.
		assertEquals(3000000000L, alarm.interval);
		assertEquals(StartBxService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void installReferrerIsKeptAndAppNextDecidedOnce() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
		TestHost.idle();
		assertEquals("utm_source=store", prefs.getString("referrer", null));
		int appNext = prefs.getInt("appNext", 0);
		// The referrer decides appNext as either 1 or -1. The test accepts either value.
		assertTrue(appNext == 1 || appNext == -1);
		// The same referrer string is also written where the analytics campaign receiver keeps it.
		assertEquals("utm_source=store", app.getSharedPreferences(CampaignTrackingReceiver.PREFERENCES, Context.MODE_PRIVATE).getString("referrer", null));

		// Flipping the sign shows whether a second referrer decides appNext again. It must not;
		// only the referrer string is replaced.
		prefs.edit().putInt("appNext", -appNext).commit();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=web"));
		TestHost.idle();
		assertEquals(-appNext, prefs.getInt("appNext", 0));
		assertEquals("utm_source=web", prefs.getString("referrer", null));
	}
}
