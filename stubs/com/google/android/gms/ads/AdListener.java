/*
 * Stand-in for the AdMob ad service: hears that an ad has loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
