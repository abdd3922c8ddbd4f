/*
 * Stand-in for the Play Games sign-in helper activity: sign-in isn't rebuilt here, it succeeds at
 * once. It extends the fast SDK's ReplaceActivity, which is where the game screen joins the SDK.
 */
package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.tornelor.fast.activities.ReplaceActivity;

public abstract class BaseGameActivity extends ReplaceActivity {

	private GoogleApiClient mClient;

	protected void setRequestedClients(int requestedClients) {
	}

	protected GoogleApiClient getApiClient() {
		return mClient;
	}

	protected boolean isSignedIn() {
		return mClient != null;
	}

	protected void beginUserInitiatedSignIn() {
		mClient = new GoogleApiClient();
		onSignInSucceeded();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
