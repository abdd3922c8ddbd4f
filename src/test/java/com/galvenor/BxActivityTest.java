/*
 * Drives BxActivity through Robolectric and checks the screen it builds, its Play Games calls and
 * the ad views in BxAds. Each test starts the activity through start, which first installs a
 * package named com.google.android.gms when playServices is true. setUp clears the static records
 * in Games, because static state outlives a single test. tearDown takes the activity down unless
 * the test already did.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.tornelor.fast.utils.StaticHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BxActivityTest {

	private Application app;
	private ActivityController<BxActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
		StaticHelper.STORE_WEBVIEW_URL = null; // the start-up page has its own test
		Games.Leaderboards.submitted.clear();
		Games.Achievements.unlocked.clear();
		Games.Achievements.steps.clear();
	}

	@After
	public void tearDown() {
		// The isDestroyed check keeps a test that destroyed the activity itself from having it
		// paused, stopped and destroyed a second time.
		if (!controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	private BxActivity start(boolean playServices) {
		if (playServices) {
			PackageInfo services = new PackageInfo();
			services.packageName = "com.google.android.gms";
			// With this package installed, getPackageInfo finds com.google.android.gms. Without
			// it, the lookup throws NameNotFoundException.
			shadowOf(app.getPackageManager()).installPackage(services);
		}
		// setup takes the activity through create, start and resume before the test looks at it.
		controller = Robolectric.buildActivity(BxActivity.class).setup();
		return controller.get();
	}

	@Test
	public void gameScreenHostsThePlayer() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted before the start, so the zero count below shows that starting
		// the activity clears notifications already posted.
		notifications.notify(1, new Notification.Builder(app).setSmallIcon(R.drawable.app_icon).build());
		BxActivity activity = start(false);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertNotNull(TestHost.find(content, "More Games"));
		assertEquals(0, shadowOf(notifications).size());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
				content.getSystemUiVisibility());
		assertTrue(BxActivity.isAppRunning());
		controller.pause().stop().destroy();
		assertFalse(BxActivity.isAppRunning());
	}

	@Test
	public void withPlayServicesScreensOpenAfterSignInAndScoresNeedIt() {
		BxActivity activity = start(true);
		// These calls come before any sign-in, so neither a score nor an achievement is recorded.
		activity.googleServicesSubmitScore("board", 10);
		activity.googleServicesUnlockAchievement("first");
		assertTrue(Games.Leaderboards.submitted.isEmpty());
		assertTrue(Games.Achievements.unlocked.isEmpty());

		// Asking for a screen triggers the sign-in. With Play services it completes here, so the
		// leaderboard screen opens with request code 22222 and the board id as the leaderboardId
		// extra.
		activity.googleServicesShowLeaderboard("board");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("board", screen.intent.getStringExtra("leaderboardId"));
		assertEquals(22222, screen.requestCode);
		assertTrue(activity.isGoogleServicesSignedIn());

		// Once signed in, the same calls record their values, and the all-leaderboards screen uses
		// request code 33333.
		activity.googleServicesSubmitScore("board", 10);
		activity.googleServicesUnlockAchievement("first");
		activity.googleServicesUnlockIncrementalAchievement("steps", 2);
		activity.googleServicesShowLeaderboards();
		assertEquals(10L, (long) Games.Leaderboards.submitted.get("board"));
		assertTrue(Games.Achievements.unlocked.contains("first"));
		assertEquals(2, (int) Games.Achievements.steps.get("steps"));
		assertEquals(33333, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void withoutPlayServicesRequestsWaitForASignInAndAFailureDropsThem() {
		BxActivity activity = start(false);
		// Without Play services, neither call signs in or starts anything. The achievements
		// request waits until onSignInSucceeded opens it with code 11111.
		activity.googleServicesShowAchievements();
		activity.googleServicesSignIn();
		assertFalse(activity.isGoogleServicesSignedIn());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.onSignInSucceeded(); // a sign-in that completes later
		assertEquals(11111, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		activity.googleServicesShowLeaderboard("board");
		// A failed sign-in drops the pending leaderboard request, so a success after it opens
		// nothing.
		activity.onSignInFailed();
		activity.onSignInSucceeded();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void theChosenBannerShowsAndHides() {
		// The second banner having the player as parent shows that the test resources set
		// admob_both_banners to 1.
		UnityPlayer player = (UnityPlayer) ((ViewGroup) start(false).findViewById(android.R.id.content)).getChildAt(0);
		assertSame(player, BxAds._admobOneView.getParent());
		assertSame(player, BxAds._admobTwoView.getParent());
		assertEquals(View.GONE, BxAds._admobOneView.getVisibility());

		// The test runs on the main thread, where runOnUiThread runs the task at once, so the
		// visibility can be checked straight away.
		BxAds.ShowAdMobBanner(true);
		assertEquals(View.VISIBLE, BxAds._admobOneView.getVisibility());
		assertEquals(View.GONE, BxAds._admobTwoView.getVisibility());
		// With position 1 the top banner becomes the one toggled, and the bottom one is hidden.
		BxAds._bannerPosition = 1;
		BxAds.ShowAdMobBanner(true);
		assertEquals(View.VISIBLE, BxAds._admobTwoView.getVisibility());
		assertEquals(View.GONE, BxAds._admobOneView.getVisibility());
		BxAds.ShowAdMobBanner(false);
		assertEquals(View.GONE, BxAds._admobTwoView.getVisibility());
	}

	@Test
	public void interstitialShowsWhenLoadedAndTheNextIsPrepared() {
		start(false);
		InterstitialAd first = BxAds._adMobInterstitial;
		// The flag is already 1 here, so the show task runs. The replacement's onAdLoaded sets the
		// flag back to 1 after the task cleared it, so loads complete at once in these tests.
		BxAds.ShowAdMobInterstitial();
		assertTrue(first.shown);
		assertNotSame(first, BxAds._adMobInterstitial);
		assertEquals(1, BxAds._isAdMobInterstitialAvailable);

		// With the flag at 0, ShowAdMobInterstitial posts nothing, so the waiting interstitial
		// stays unshown.
		BxAds._isAdMobInterstitialAvailable = 0; // the next one has not loaded yet
		BxAds.ShowAdMobInterstitial();
		assertFalse(BxAds._adMobInterstitial.shown);
	}
}
