package com.bx.googleplayservices;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Whether Google Play services is on the device, so that Play Games can be used.
 */
public class Utils {

	private static boolean _servicesAvailable = false;

	public static void checkAvaiability(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			_servicesAvailable = true;
		} catch (PackageManager.NameNotFoundException e) {
			_servicesAvailable = false;
		}
	}

	public static boolean canUseServices() {
		return _servicesAvailable;
	}
}
