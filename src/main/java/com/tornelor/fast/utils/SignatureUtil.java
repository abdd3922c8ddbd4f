package com.tornelor.fast.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Integrity check: the app's signing certificate must have the SHA-256 fingerprint that the
 * settings give as SIGNATURE.
 */
public class SignatureUtil {

	/** Finishes the activity when the fingerprints differ or either is missing. */
	public static void verify(Activity activity) {
		boolean valid = false;
		try {
			Signature[] signatures = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			if (StaticHelper.SIGNATURE != null && signatures != null && signatures.length > 0) {
				StringBuilder fingerprint = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))
					fingerprint.append(String.format("%02X", b));
				valid = fingerprint.toString().equalsIgnoreCase(StaticHelper.SIGNATURE.replace(":", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!valid) {
			System.out.println("FAST signature check failed");
			activity.finish();
		}
	}
}
