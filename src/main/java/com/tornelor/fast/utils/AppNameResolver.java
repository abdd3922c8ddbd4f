package com.tornelor.fast.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;

/**
 * The app's channel, name and the permissions it still has to ask for.
 */
public class AppNameResolver {

	private static AppNameResolver instance;

	public static synchronized AppNameResolver getInstance() {
		if (instance == null)
			instance = new AppNameResolver();
		return instance;
	}

	public String getChannelId() {
		return StaticHelper.CHANNEL_ID;
	}

	public String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/** The permissions the manifest requests that are not granted yet. */
	public ArrayList<String> getPermissionsToAsk(Activity activity) {
		ArrayList<String> toAsk = new ArrayList<String>();
		try {
			String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (requested != null) {
				for (String permission : requested) {
					if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
						toAsk.add(permission);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (StaticHelper.DEBUG_PERMISSIONS)
			System.out.println("FAST PERMISSIONS: to ask " + toAsk);
		return toAsk;
	}

	/**
	 * Asks the missing permissions with REQUEST_PERMISSION; the activity's
	 * onRequestPermissionsResult carries on. False when none is missing.
	 */
	public boolean askPermissions(Activity activity) {
		ArrayList<String> toAsk = getPermissionsToAsk(activity);
		if (toAsk.isEmpty())
			return false;
		activity.requestPermissions(toAsk.toArray(new String[toAsk.size()]), StaticHelper.REQUEST_PERMISSION);
		return true;
	}

	/**
	 * Asks the missing permissions, or, with none missing, starts intent and finishes the
	 * activity. mode is not used.
	 */
	public void checkPermissions(Activity activity, Intent intent, int mode) {
		if (askPermissions(activity))
			return;
		activity.startActivity(intent);
		activity.finish();
	}
}
