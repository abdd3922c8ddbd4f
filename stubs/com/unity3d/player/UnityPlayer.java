/*
 * Stand-in for the Unity engine's player, which this build can't have: a plain FrameLayout that
 * renders nothing. Only the members BxActivity and BxAds call.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	// empty: the game activity's defaults apply
	private final Bundle settings = new Bundle();

	public UnityPlayer(ContextWrapper context) {
		super(context);
	}

	public Bundle getSettings() {
		return settings;
	}

	public View getView() {
		return this;
	}

	public void init(int glesMode, boolean trueColor8888) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void quit() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}
}
