/*
 * Tests the activities and services around the game's start screen. These are the store-page
 * prompt on a fresh start, the timed notifications scheduled when the player leaves and cancelled
 * on return, the More Games banner on controlled screens, the signature check and the crash
 * handler. Each test changes StaticHelper flags, builds the activities or LocalService under
 * Robolectric, and reads the shadowed alarm manager, notification manager, started intents and the
 * "com.galvenor" preferences. TestHost.start in setUp restores those flags first, so each test
 * begins from the settings file's values.
 */
package com.tornelor.fast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvenor.TestHost;
import com.tornelor.fast.utils.LocalService;
import com.tornelor.fast.utils.StaticHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReplaceActivityTest {

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// TestHost.start restores StaticHelper's public fields, undoing the flags the previous
		// test changed.
		app = TestHost.start();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static ReplaceActivity start() {
		return Robolectric.buildActivity(ReplaceActivity.class).setup().get();
	}

	private static String started(android.app.Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private void runLocalService(Intent times) {
		// Only onStartCommand is run, with the times passed as extras. This is where LocalService
		// sets its alarms.
		Robolectric.buildService(LocalService.class, times).create().startCommand(0, 1);
	}

	@Test
	public void freshStartOpensTheStorePageUntilTickedOff() {
		assertEquals(StoreCheckerActivity.class.getName(), started(start()));
		// A start with a saved-instance bundle, as after recreation, does not open the store page.
		assertNull(started(Robolectric.buildActivity(ReplaceActivity.class).setup(new Bundle()).get()));
		StaticHelper.STORE_WEBVIEW_URL = null;
		assertNull(started(start()));
		// A non-null URL is set again, so the last start below depends only on the ticked box.
		StaticHelper.STORE_WEBVIEW_URL = "galvenor";

		StoreCheckerActivity store = Robolectric.buildActivity(StoreCheckerActivity.class).setup().get();
		((StoreCheckerActivity.JsBridge) shadowOf(store.webView).getJavascriptInterface("JSInterface")).androidMsg("checkBox|true");
		assertNull(started(start()));
	}

	@Test
	public void leavingSchedulesTheNotificationsAndComingBackCancelsThem() {
		ActivityController<ReplaceActivity> controller = Robolectric.buildActivity(ReplaceActivity.class).setup();
		long left = System.currentTimeMillis();
		controller.pause();
		Intent times = shadowOf(app).getNextStartedService();
		assertEquals(LocalService.class.getName(), times.getComponent().getClassName());
		// 4320 minutes × 60000 ms is three days after leaving. One second of slack covers the time
		// between reading the clock and pausing.
		assertEquals(left + 4320 * 60000L, times.getLongExtra("tpc1", 0), 1000);
		runLocalService(times);
		HashSet<Integer> codes = new HashSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			codes.add(shadowOf(alarm.operation).getRequestCode());
		}
		// One RTC_WAKEUP alarm is expected for each of the request codes 100, 101, 200 and 400.
		assertEquals(new HashSet<Integer>(Arrays.asList(100, 101, 200, 400)), codes);
		SharedPreferences prefs = app.getSharedPreferences("com.galvenor", Context.MODE_PRIVATE);
		// The scheduled times are also kept in the "com.galvenor" preferences, so a later resume
		// knows what to cancel.
		assertEquals(times.getLongExtra("tpg0", 0), prefs.getLong("tpg0", 0));

		controller.resume();
		// On resume every alarm is gone and each stored time is set to -1.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		for (String key : new String[] {"tpc0", "tpc1", "tpg0", "tpq0"})
			assertEquals(-1, prefs.getLong(key, 0));

		StaticHelper.ON_PAUSE_NOT_CALLED = true;
		controller = Robolectric.buildActivity(ReplaceActivity.class).setup();
		// With ON_PAUSE_NOT_CALLED on, the service is started already during setup, and the pause
		// that follows starts none.
		assertTrue(shadowOf(app).getNextStartedService().hasExtra("tpq0"));
		controller.pause();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alarmsPostTheirNotifications() throws Exception {
		long at = System.currentTimeMillis() + 60000;
		// All three times are one minute ahead. The alarms are fired by hand instead of waiting.
		runLocalService(new Intent(app, LocalService.class).putExtra("tpc0", at).putExtra("tpg0", at).putExtra("tpq0", at));
		// The alarms are kept as a copy so that one of them can be sent again at the end of the
		// test.
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms());
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
			alarms.fireAlarm(alarm);
		TestHost.idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification comeback = shadowOf(notifications).getNotification(100);
		assertEquals("Galvenor", shadowOf(comeback).getContentTitle());
		assertEquals("Your game is waiting for you!", shadowOf(comeback).getContentText());
		assertEquals(ObbDlActivity.class.getName(), shadowOf(comeback.contentIntent).getSavedIntent().getComponent().getClassName());
		Intent moreGames = shadowOf(shadowOf(notifications).getNotification(200).contentIntent).getSavedIntent();
		assertEquals(MoreGamesAct.class.getName(), moreGames.getComponent().getClassName());
		assertTrue(moreGames.getBooleanExtra("fromNotification", false));
		// With DISNEY_MOREGAME on, the page opened from the notification asks for the Disney list
		// URL.
		StaticHelper.DISNEY_MOREGAME = true;
		MoreGamesAct page = Robolectric.buildActivity(MoreGamesAct.class, moreGames).setup().get();
		assertTrue(shadowOf(page).getNextStartedActivityForResult().intent.getDataString().contains("list_disney.php?encoded="));
		assertEquals(QuickPlayActivity.class.getName(),
				shadowOf(shadowOf(notifications).getNotification(400).contentIntent).getSavedIntent().getComponent().getClassName());

		notifications.cancelAll();
		// A stored time of -1 marks the comeback notification as cancelled. Resending its alarm,
		// request code 100, must then post nothing.
		app.getSharedPreferences("com.galvenor", Context.MODE_PRIVATE).edit().putLong("tpc0", -1).commit();
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
			if (shadowOf(alarm.operation).getRequestCode() == 100)
				alarm.operation.send();
		TestHost.idle();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void moreGamesBannerSitsOnTopOfControlledScreens() {
		ControlledActivity activity = Robolectric.buildActivity(ControlledActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		activity.setContentView(new View(activity));
		// setContentView keeps the banner: the content frame holds the new view plus the banner as
		// its second child.
		assertEquals(2, content.getChildCount());
		TextView banner = (TextView) content.getChildAt(1);
		assertEquals("More Games", banner.getText().toString());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		// In landscape the banner is placed at the top right of the content frame.
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

		banner.performClick();
		Intent moreGames = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreGamesAct.class.getName(), moreGames.getComponent().getClassName());
		assertTrue(moreGames.getBooleanExtra("fromBanner", false));

		// BLOCK_GMG keeps the banner off newly created controlled screens.
		StaticHelper.BLOCK_GMG = true;
		activity = Robolectric.buildActivity(ControlledActivity.class).setup().get();
		assertNull(TestHost.find(activity.findViewById(android.R.id.content), "More Games"));
	}

	@Test
	public void signatureCheckRefusesAnUnverifiedStart() {
		StaticHelper.ONM = true;
		// ONM alone does not refuse the start.
		assertFalse(start().isFinishing());
		StaticHelper.CRYPT_DATA = true;
		StaticHelper.SIGNATURE = "3A:7F:00:91";
		ReplaceActivity activity = start();
		TestHost.idle();
		// With CRYPT_DATA on and this SIGNATURE value, the start is refused once the looper has
		// run the check.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void crashHandlerEndsTheAppQuietly() {
		// The installed crash handler replaces the default one. Restoring it in finally keeps it
		// from affecting later tests.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		StaticHelper.REMOVE_HAS_STOPPED_DIALOG = true;
		try {
			ReplaceActivity activity = start();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
			// The handler finishes the activity and kills the app's own process, so no error
			// dialog appears.
			assertTrue(activity.isFinishing());
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}
}
