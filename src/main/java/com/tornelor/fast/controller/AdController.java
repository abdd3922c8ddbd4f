package com.tornelor.fast.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tornelor.fast.activities.MoreGamesAct;
import com.tornelor.fast.utils.AssetLoader;
import com.tornelor.fast.utils.StaticHelper;

/**
 * The "More Games" button over a controlled activity's content, one per activity. It is added to
 * the content frame directly: the activity's addContentView and setContentView would call attach
 * again.
 */
public class AdController {

	private Button button;

	/**
	 * contentSetAnew: the content was set anew, so the button goes back on top; otherwise it is put
	 * back only if it is gone.
	 */
	public void attach(Activity activity, boolean contentSetAnew) {
		if (!StaticHelper.hasContext())
			StaticHelper.setup(activity);
		if (StaticHelper.BLOCK_GMG || StaticHelper.ENGINE_BLOCK_GMG)
			return;
		if (button == null) {
			button = new Button(activity);
			button.setText(AssetLoader.getString(AssetLoader.moreGamesButton, activity));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.getContext().startActivity(new Intent(v.getContext(), MoreGamesAct.class).putExtra("fromBanner", true));
				}
			});
		}
		ViewGroup parent = (ViewGroup) button.getParent();
		if (parent != null) {
			if (!contentSetAnew)
				return;
			parent.removeView(button);
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(button, layoutParams(activity.getResources().getConfiguration().orientation));
	}

	public void onOrientationChanged(int orientation) {
		if (button != null && button.getParent() != null)
			button.setLayoutParams(layoutParams(orientation));
	}

	// top right in landscape, bottom centre otherwise
	private static FrameLayout.LayoutParams layoutParams(int orientation) {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.TOP | Gravity.RIGHT
						: Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}
}
