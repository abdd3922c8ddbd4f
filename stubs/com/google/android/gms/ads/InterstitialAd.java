/*
 * Stand-in for the AdMob ad service's interstitial: a load succeeds at once and tells the
 * listener; show() only records that it showed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public boolean shown;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null)
			listener.onAdLoaded();
	}

	public void show() {
		shown = true;
	}
}
