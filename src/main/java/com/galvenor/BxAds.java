package com.galvenor;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

/**
 * AdMob banners and interstitial of the game. The settings come from the app's resources
 * (res/values/ads.xml). BxActivity hands on its lifecycle; the game calls ShowAdMobBanner,
 * RefreshAdMobBanners and ShowAdMobInterstitial, which run their work on the UI thread.
 */
public class BxAds {

	static Activity _activity;
	// Banner one sits at the bottom and banner two, with both banners, at the top.
	static AdView _admobOneView;
	static AdView _admobTwoView;
	/** With both banners, which one shows: 0 the bottom one, 1 the top one. */
	static int _bannerPosition = 0;
	static int _bothBanners = 0;
	static InterstitialAd _adMobInterstitial;
	static int _isAdMobInterstitialAvailable = 0;
	private static String _interstitialUnitId;

	public static void OnCreate(Activity activity, UnityPlayer player) {
		_activity = activity;
		Resources res = activity.getResources();
		_bothBanners = res.getInteger(R.integer.admob_both_banners);
		_bannerPosition = res.getInteger(R.integer.admob_banner_position);
		_interstitialUnitId = res.getString(R.string.admob_interstitial_id);

		_admobOneView = addBanner(player, res.getString(R.string.admob_banner_one_id), Gravity.BOTTOM);
		_admobTwoView = _bothBanners == 1 ? addBanner(player, res.getString(R.string.admob_banner_two_id), Gravity.TOP) : null;
		new LoadBannersTask().run();
		InitAdMobInterstitial();
	}

	// hidden until the game shows it
	private static AdView addBanner(UnityPlayer player, String unitId, int gravity) {
		AdView view = new AdView(_activity);
		view.setAdUnitId(unitId);
		view.setVisibility(View.GONE);
		player.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL));
		return view;
	}

	static void InitAdMobInterstitial() {
		_adMobInterstitial = new InterstitialAd(_activity);
		_adMobInterstitial.setAdUnitId(_interstitialUnitId);
		_adMobInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				_isAdMobInterstitialAvailable = 1;
			}
		});
		_adMobInterstitial.loadAd(new AdRequest.Builder().build());
	}

	public static void OnPause() {
		if (_admobOneView != null)
			_admobOneView.pause();
		if (_admobTwoView != null)
			_admobTwoView.pause();
	}

	public static void OnResume() {
		if (_admobOneView != null)
			_admobOneView.resume();
		if (_admobTwoView != null)
			_admobTwoView.resume();
	}

	public static void OnDestroy() {
		if (_admobOneView != null)
			_admobOneView.destroy();
		if (_admobTwoView != null)
			_admobTwoView.destroy();
	}

	/*
	 * Called by the game
	 */

	public static void ShowAdMobBanner(boolean visible) {
		_activity.runOnUiThread(new ShowBannerTask(visible));
	}

	public static void RefreshAdMobBanners() {
		_activity.runOnUiThread(new LoadBannersTask());
	}

	public static void ShowAdMobInterstitial() {
		if (_isAdMobInterstitialAvailable == 1)
			_activity.runOnUiThread(new ShowInterstitialTask());
	}

	// Show/hide the banner!
	private static final class ShowBannerTask implements Runnable
	{
		final boolean visible;

		ShowBannerTask(boolean visible)
		{
			this.visible = visible;
		}

		/**
		 * This touches views, so it must run on the UI thread. With both banners, only the one chosen
		 * by _bannerPosition is toggled, and the other is always hidden.
		 */
		@Override
		public void run() 
		{
			AdView adView1;
			AdView adView2;
			if(BxAds._bothBanners == 1)
			{
				if(BxAds._bannerPosition == 1)
				{
					adView1 = BxAds._admobTwoView;
					adView2 = BxAds._admobOneView;
				}
				else
				{
					adView1 = BxAds._admobOneView;
					adView2 = BxAds._admobTwoView;
				}
			}
			else
			{
				adView1 = BxAds._admobOneView;
				adView2 = null;
			}

			// With no chosen view, nothing changes, the other banner included.
			if(adView1 == null)
				return;

			if(visible)
			{
				adView1.setVisibility(View.VISIBLE);
			}
			else 
			{
				adView1.setVisibility(View.GONE);
			}
			if((adView2 != null)
					&& (BxAds._bothBanners == 1))
				adView2.setVisibility(View.GONE);
		}
	}

	// Create an ad request for each banner and load it
	private static final class LoadBannersTask implements Runnable
	{
		@Override
		public void run() 
		{
			if(BxAds._admobOneView != null)
			{
				// Each view gets its own request, and a null view is skipped.
				AdRequest adRequest = new AdRequest.Builder().build();
				BxAds._admobOneView.loadAd(adRequest);
			}
			if(BxAds._admobTwoView != null)
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				BxAds._admobTwoView.loadAd(adRequest);
			}
		}
	}

	// Show the interstitial and prepare a new one
	private static final class ShowInterstitialTask implements Runnable
	{
		@Override
		public void run() 
		{
			BxAds._adMobInterstitial.show();
			// Marks the shown ad as used and requests a replacement straight away.
			BxAds._isAdMobInterstitialAvailable = 0;
			BxAds.InitAdMobInterstitial();
		}
	}
}
