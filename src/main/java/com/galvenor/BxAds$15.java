package com.galvenor;

// Show the interstitial and prepare a new one
final class BxAds$15 implements Runnable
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
