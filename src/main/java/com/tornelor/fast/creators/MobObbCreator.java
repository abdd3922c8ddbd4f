/*
 * Sets a plain black RelativeLayout as the content and shows the offer in a dialog over it. The
 * dialog field keeps the one that is up. show dismisses it before making a new one, so a rebuild
 * never stacks two dialogs. refreshLayout rebuilds only while the dialog is still showing, which
 * stops being true once a button has closed it.
 */
package com.tornelor.fast.creators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.tornelor.fast.activities.ObbDlActivity;
import com.tornelor.fast.utils.AssetLoader;

/**
 * The download offer as a dialog that can't be cancelled, over a black screen.
 */
public class MobObbCreator extends ObbCreator {

	private AlertDialog dialog;

	public MobObbCreator(ObbDlActivity activity) {
		super(activity);
	}

	@Override
	public void show() {
		if (dialog != null)
			dialog.dismiss();
		RelativeLayout rl = new RelativeLayout(activity);
		rl.setBackgroundColor(Color.BLACK);
		activity.setContentView(rl);

		// Because of setCancelable(false), back and outside taps can't close the dialog, so only
		// Download or Exit ends it.
		dialog = new AlertDialog.Builder(activity)
				.setMessage(AssetLoader.getString(AssetLoader.offerMessage, activity))
				.setPositiveButton(AssetLoader.getString(AssetLoader.downloadButton, activity), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						download();
					}
				})
				.setNegativeButton(AssetLoader.getString(AssetLoader.exitButton, activity), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						exit();
					}
				})
				.setCancelable(false)
				.show();
	}

	@Override
	public void refreshLayout() {
		if (dialog != null && dialog.isShowing())
			show();
	}
}
