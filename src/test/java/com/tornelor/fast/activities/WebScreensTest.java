/*
 * Robolectric tests that open each web screen (more games, quick play, store check, play-win) and
 * check which address its WebView loads and how its WebViewClient and JSInterface bridge handle
 * links and messages. They also check how back or close ends the screen. Each screen is built
 * through open() and checked through Robolectric shadows: the last loaded URL, the next started
 * intent, the result code and the finishing flag. Some tests set StaticHelper static flags first,
 * which change how the next screen they open behaves.
 */
package com.tornelor.fast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvenor.TestHost;
import com.tornelor.fast.utils.StaticHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	/**
	 * Both the WebView load and the browser intent begin with this address, followed by a query.
	 */
	private static final String MORE_GAMES = "https://data.studio-games.example/getmore/list.php";
	private static final String QUICK_PLAY = "file:///android_asset/additional_game_assets/quickplay/";

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The store test reads this app's shared preferences and the quick-play test opens its
		// assets.
		app = TestHost.start();
	}

	/**
	 * setup() runs create, start and resume, so the screen's WebView has already loaded when get()
	 * returns.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String loaded(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static WebViewClient client(WebView webView) {
		return shadowOf(webView).getWebViewClient();
	}

	private static void back(Activity screen) {
		// Sends only the key-down event to onKeyDown, so the key path is tested apart from
		// onBackPressed.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Leaving for the app means ObbDlActivity is started next and the current screen finishes.
	 */
	private static void assertOpensTheApp(Activity screen) {
		assertEquals(ObbDlActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void moreGamesPageCarriesItsParameters() {
		// The query carries the default locale, so with en-US it reads territory=US and lang=en;
		// the fromBanner extra adds type=Banner.
		MoreGamesAct page = open(MoreGamesAct.class, new Intent().putExtra("fromBanner", true));
		Locale locale = Locale.getDefault();
		String query = "channelID=galvenor&territory=" + locale.getCountry() + "&gameID=com.galvenor&lang=" + locale.getLanguage()
				+ "&ignoreList=com.galvenor";
		assertEquals(MORE_GAMES + "?" + query + "&type=Banner", loaded(page.webView));

		// With USEBROWSER set, the page hands the list to a browser via startActivityForResult
		// with TYPE_GMGNOT instead of loading it.
		StaticHelper.USEBROWSER = true;
		page = open(MoreGamesAct.class, new Intent());
		ShadowActivity.IntentForResult browser = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
		assertEquals(StaticHelper.TYPE_GMGNOT, browser.requestCode);
		String url = browser.intent.getDataString();
		// In browser mode the whole query is Base64-packed into one encoded parameter; the next
		// check guards against the line breaks that Base64.DEFAULT output contains.
		assertTrue(url.startsWith(MORE_GAMES + "?encoded="));
		assertFalse(url.contains("\n"));
		// Without fromBanner the packed query ends in type=Native and closeButton=false.
		assertEquals(query + "&type=Native&closeButton=false", new String(Base64.decode(browser.intent.getData().getQueryParameter("encoded"), Base64.DEFAULT)));
	}

	@Test
	public void moreGamesPageLeadsBack() {
		MoreGamesAct page = open(MoreGamesAct.class, new Intent().putExtra("fromNotification", true));
		// Error -2 is WebViewClient.ERROR_HOST_LOOKUP; the page then loads fallback HTML through
		// loadDataWithBaseURL that holds a #exit link.
		client(page.webView).onReceivedError(page.webView, -2, "offline", MORE_GAMES);
		assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("href=\"#exit\""));
		// The #exit link is intercepted (true) and, because the page came from a notification,
		// leads into the app.
		assertTrue(client(page.webView).shouldOverrideUrlLoading(page.webView, "file:///android_asset/#exit"));
		assertOpensTheApp(page);

		// Back leads into the app only for a notification-opened page; otherwise it finishes and
		// starts nothing.
		page = open(MoreGamesAct.class, new Intent().putExtra("fromNotification", true));
		page.onBackPressed();
		assertOpensTheApp(page);
		page = open(MoreGamesAct.class, new Intent());
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());

		// BLOCK_GMG makes the page finish during setup before any WebView exists.
		StaticHelper.BLOCK_GMG = true;
		page = open(MoreGamesAct.class, new Intent());
		assertTrue(page.isFinishing());
		assertNull(page.webView);
	}

	@Test
	public void quickPlayShowsItsPagesInTurn() throws Exception {
		// Each plain open moves one page on, wrapping after wheel back to welcome, so the position
		// outlives each activity instance.
		for (String name : new String[] {"welcome", "next", "rating", "wheel", "welcome"}) {
			String url = loaded(open(QuickPlayActivity.class, new Intent()).webView);
			assertEquals(QUICK_PLAY + name + ".html", url);
			// Opening the asset fails if the page file is missing.
			app.getAssets().open(url.substring("file:///android_asset/".length())).close();
		}
		// forcedPage 2 picks rating.html, counting welcome as 0; the next plain open still gives
		// next.html, so a forced page doesn't move the turn.
		assertEquals(QUICK_PLAY + "rating.html", loaded(open(QuickPlayActivity.class, new Intent().putExtra("forcedPage", 2)).webView));
		assertEquals(QUICK_PLAY + "next.html", loaded(open(QuickPlayActivity.class, new Intent()).webView));

		// A url extra replaces the page list; the bridge's close message sets RESULT_OK and
		// finishes.
		QuickPlayActivity quick = open(QuickPlayActivity.class, new Intent().putExtra("url", "https://www.studio-games.example/quick"));
		assertEquals("https://www.studio-games.example/quick", loaded(quick.webView));
		((QuickPlayActivity.JsBridge) shadowOf(quick.webView).getJavascriptInterface("JSInterface")).androidMsg("close");
		assertEquals(Activity.RESULT_OK, shadowOf(quick).getResultCode());
		assertTrue(quick.isFinishing());

		quick = open(QuickPlayActivity.class, new Intent());
		back(quick);
		assertTrue(quick.isFinishing());
	}

	@Test
	public void storePageRemembersTheCheckBoxAndLinksWithTheCampaign() {
		StoreCheckerActivity store = open(StoreCheckerActivity.class, new Intent());
		// The default store check address ends with the game title as gt.
		assertEquals("https://interstitial.example/store_interstitial/galvenor?gt=Galvenor", loaded(store.webView));

		StaticHelper.STORE_CAMPAIGN = "Vodafone ES";
		// %3D and %26 are encoded = and &, so the referrer reads
		// utm_source=Galvenor&utm_medium=interstitial&utm_campaign=store_checker.
		client(store.webView).shouldOverrideUrlLoading(store.webView, "https://interstitial.example/#gplay");
		assertEquals(StaticHelper.STORE_URL + "&referrer=utm_source%3DGalvenor%26utm_medium%3Dinterstitial%26utm_campaign%3Dstore_checker",
				shadowOf(store).getNextStartedActivity().getDataString());
		StaticHelper.STORE_CAMPAIGN = "Movistar";
		// After opening the web app link, the page asks its script for the checkbox state through
		// a javascript: URL.
		client(store.webView).shouldOverrideUrlLoading(store.webView, "https://interstitial.example/#webapp");
		assertEquals(StaticHelper.STORE_URL + "?cs=android&um=banner_app&cm=interstitial&gt=Galvenor",
				shadowOf(store).getNextStartedActivity().getDataString());
		assertEquals("javascript:isCheckBoxEnabled()", loaded(store.webView));

		((StoreCheckerActivity.JsBridge) shadowOf(store.webView).getJavascriptInterface("JSInterface")).androidMsg("checkBox|false");
		// The page reports false and ShowIt is stored as true, then the screen closes.
		assertTrue(app.getSharedPreferences("StoreChecker", Context.MODE_PRIVATE).getBoolean("ShowIt", false));
		assertTrue(store.isFinishing());
	}

	@Test
	public void playWinPageOpensItsLinksAndBackCloses() {
		PlayWinActivity play = open(PlayWinActivity.class, new Intent());
		assertEquals("https://www.studio-games.example/upload/demo/test.html", loaded(play.webView));
		// Any other link opens outside as an activity with the same URL, and the screen finishes.
		client(play.webView).shouldOverrideUrlLoading(play.webView, "https://www.studio-games.example/prize");
		assertEquals("https://www.studio-games.example/prize", shadowOf(play).getNextStartedActivity().getDataString());
		assertTrue(play.isFinishing());

		play = open(PlayWinActivity.class, new Intent());
		back(play);
		assertTrue(play.isFinishing());
	}
}
