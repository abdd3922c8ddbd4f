/*
 * Builds the offer screen in code and sets it as the activity's whole content, so each call of
 * show replaces whatever was there. The showing flag records whether that screen is current: show
 * sets it after setContentView, and Download clears it before download runs. refreshLayout
 * rebuilds only while the flag is set, so a configuration change after Download does not redraw
 * the offer. Exit leaves the flag set because the activity finishes anyway.
 */
package com.tornelor.fast.creators;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelor.fast.activities.ObbDlActivity;
import com.tornelor.fast.utils.AssetLoader;

/**
 * The download offer as a full screen: a message, a Download button and an Exit button.
 */
public class DefaultObbCreator extends ObbCreator {

	private boolean showing;

	public DefaultObbCreator(ObbDlActivity activity) {
		super(activity);
	}

	@Override
	public void show() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		// This is 16 dp turned into pixels by ObbDlActivity, so the margin keeps its size on
		// screens of any density.
		int padding = ObbDlActivity.dpToPx(16);
		layout.setPadding(padding, padding, padding, padding);

		TextView message = new TextView(activity);
		message.setText(AssetLoader.getString(AssetLoader.offerMessage, activity));
		message.setTextColor(Color.WHITE);
		message.setGravity(Gravity.CENTER);
		layout.addView(message);

		addButton(layout, AssetLoader.downloadButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showing = false;
				download();
			}
		});
		addButton(layout, AssetLoader.exitButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});

		activity.setContentView(layout);
		showing = true;
	}

	private void addButton(LinearLayout layout, String textKey, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(AssetLoader.getString(textKey, activity));
		button.setOnClickListener(listener);
		layout.addView(button);
	}

	@Override
	public void refreshLayout() {
		if (showing)
			show();
	}
}
