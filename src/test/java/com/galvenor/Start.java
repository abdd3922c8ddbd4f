/*
 * Runs the launcher activity once under Robolectric and prints the visible text of its window, of
 * any dialog still showing, and the next activity it started. It is a manual inspection run, not a
 * check, and it asserts nothing.
 */
package com.galvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelor.fast.activities.ObbDlActivity;
import com.tornelor.fast.utils.StaticHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The start command of the README: runs the launcher under Robolectric and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// The launcher's ping goes to the local machine, so the run does not depend on outside
		// network access.
		StaticHelper.PING_ADDRESS = "127.0.0.1";
		ShadowEnvironment.addExternalDir("sdcard");
		ObbDlActivity launcher = Robolectric.buildActivity(ObbDlActivity.class).setup().get();
		// Idling runs the work the launcher posted during setup before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== ObbDlActivity shows:");
		print(launcher.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then dismissed is skipped, since ShadowDialog keeps the
		// latest dialog either way.
		if (dialog != null && dialog.isShowing())
			print(dialog.getWindow().getDecorView());
		Intent started = shadowOf(launcher).getNextStartedActivity();
		if (started != null)
			System.out.println("== and starts " + started);
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is returned from before its
	 * children, so a hidden group hides everything under it.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
