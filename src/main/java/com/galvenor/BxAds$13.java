package com.galvenor;

import com.google.android.gms.ads.AdRequest;

// Create an ad request for each banner and load it
final class BxAds$13 implements Runnable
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
