package com.galvenor;

import android.view.View;

import com.google.android.gms.ads.AdView;

// Show/hide the banner!
final class BxAds$12 implements Runnable
{
	final boolean visible;

	BxAds$12(boolean visible)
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
		if(_bothBanners() == 1)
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
		
		if(visible == true) 
		{
			adView1.setVisibility(View.VISIBLE);
		}
		else 
		{
			adView1.setVisibility(View.GONE);
		}
		if((adView2 != null)
				&& (_bothBanners() == 1))
			adView2.setVisibility(View.GONE);
	}

	private static int _bothBanners()
	{
		return BxAds._bothBanners;
	}
}
