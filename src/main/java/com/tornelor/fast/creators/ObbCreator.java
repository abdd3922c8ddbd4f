package com.tornelor.fast.creators;

import android.app.Activity;
import android.os.Build;

import com.tornelor.fast.activities.ObbDlActivity;
import com.tornelor.fast.utils.AppNameResolver;
import com.tornelor.fast.utils.StaticHelper;

/**
 * Offers the expansion-file download on the ObbDlActivity it is made with.
 */
public abstract class ObbCreator {

	protected final ObbDlActivity activity;

	public ObbCreator(ObbDlActivity activity) {
		this.activity = activity;
	}

	public abstract void show();

	/** Shows the offer again for the new configuration when it is showing. */
	public abstract void refreshLayout();

	/**
	 * The user chose to download. With CHECK_PERMISSIONS on API 23+ missing permissions are asked
	 * first, and ObbDlActivity's onRequestPermissionsResult carries on.
	 */
	protected void download() {
		if (StaticHelper.CHECK_PERMISSIONS && Build.VERSION.SDK_INT >= 23
				&& AppNameResolver.getInstance().askPermissions(activity))
			return;
		activity.checkDownloadPermission();
	}

	/** The user declined: the launcher ends. */
	protected void exit() {
		activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
		activity.finish();
	}
}
