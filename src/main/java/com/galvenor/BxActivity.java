/*
 * Hosts the Unity player as the activity's only content view and passes lifecycle, focus,
 * configuration and key events on to it and to BxAds. It also runs Google Play Games sign-in
 * through the base game activity. When a leaderboard or achievements screen is asked for while
 * signed out, the request is stored in the public flags and a sign-in is started.
 * onSignInSucceeded opens the stored screen, and onSignInFailed discards it. The static running
 * flag is true from the end of onCreate until onDestroy, and BxService reads it to skip
 * notifications while the game is open.
 */
package com.galvenor;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.bx.googleplayservices.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.unity3d.player.UnityPlayer;

public class BxActivity extends BaseGameActivity implements IGooglePlayServices {
	
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    private static String URL = "";

    /**
     * Static so BxService, which has no activity instance, can read it through isAppRunning in the
     * same process.
     */
    private static boolean _appRunning = false;
    public static boolean isAppRunning () { return _appRunning; }	

    
    /*
    * Google Play Services
    */
    public boolean _googlePlayConnected = false;
    /**
     * Pending leaderboard request made while signed out; an empty
     * _googlePlayLeaderboardRequestedId means all leaderboards rather than one.
     */
    public boolean _googlePlayLeaderboardRequested = false;
    public String _googlePlayLeaderboardRequestedId = "";
    /**
     * Pending achievements request; onSignInSucceeded checks it only when no leaderboard request
     * is pending, so if both are set only the leaderboard opens and this flag stays true.
     */
    public boolean _googlePlayAchievementsRequested = false;
    public GoogleApiClient _client = null;
    public boolean _googlePlayPlusOneVisible = false;

    private int _gpBtnMarginLeft = 10;
    private int _gpBtnMarginTop = 10;
    
    protected UnityPlayer mUnityPlayer;
    
    // Setup activity layout
    @Override public void onCreate (Bundle savedInstanceState)
    {
			// Availability is checked before canUseServices is read here and in every sign-in
			// path; the client mask is set before super.onCreate runs.
			Utils.checkAvaiability(this);
			// Request the games, plus and app state clients
			if(Utils.canUseServices()) setRequestedClients(7);
			super.onCreate(savedInstanceState);

        // Unity draws into its own view, so the window gives up its surface, and RGB_565 selects a
        // 16-bit window pixel format.
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGB_565);

        mUnityPlayer = new UnityPlayer(this);
        // The status bar is hidden unless the player settings explicitly store false.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);

        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        // Focus on the player view lets key events reach Unity.
        playerView.requestFocus();
        
        _appRunning = true;
        
        BxAds.OnCreate(this, mUnityPlayer);
        
        // Opening the game clears every notification this app has posted, including those from
        // BxService.
        NotificationManager manager = (NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
	}
    
    @Override public void onDestroy ()
    {
        mUnityPlayer.quit();
        super.onDestroy();
        
        _appRunning = false;
        BxAds.OnDestroy();
    }
    
    // Pause Unity
    @Override public void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        BxAds.OnPause();
    }

    // Resume Unity
    @Override public void onResume()
    {
    	
        super.onResume();
        mUnityPlayer.resume();
        BxAds.OnResume();
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY needs API 19, and the flags are reapplied on every
        // resume.
        if (Build.VERSION.SDK_INT >= 19) {
        	final View view = findViewById(android.R.id.content);
        	view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        	
        }
    }

    // Pass configuration change to Unity
    @Override public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
        
    }
    
    @Override public void onWindowFocusChanged (boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // For some reason the multiple keyevent type is not supported by the ndk.
    // Force event injection by overriding dispatchKeyEvent().
    @Override public boolean dispatchKeyEvent (KeyEvent event)
    {
        // Only ACTION_MULTIPLE events are diverted to the player; all other actions take the
        // normal dispatch path.
        if (event.getAction () == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.onKeyMultiple (event.getKeyCode (), event.getRepeatCount (), event);
          return super.dispatchKeyEvent (event);
    }
    
    /*
     * Google Play Services
     */
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode, android.content.Intent intent) { 
    	// Resume Unity when returning from another activity
    	super.onActivityResult(requestCode, responseCode, intent); 
    	// This runs for every request code, including 11111, 22222 and 33333 used by the Play
    	// Games screens below.
    	mUnityPlayer.resume();
    }
    
    @Override
	public void onSignInFailed() 
    {
        // Clearing the pending requests keeps a later successful sign-in from opening a screen
        // asked for before this failure.
        _googlePlayConnected = false;
        _googlePlayLeaderboardRequested = false; 
        _googlePlayLeaderboardRequestedId = "";
        _googlePlayAchievementsRequested = false; 
	}

	@Override
	public void onSignInSucceeded() 
	{
        // Example: googleServicesShowLeaderboard("abc") while signed out stores "abc"; on success
        // this opens that board with code 22222 and clears both fields. An empty id opens all
        // boards with 33333 instead.
        _googlePlayConnected = true;
        if(_googlePlayLeaderboardRequested)
        {
        	if(!"".equals(_googlePlayLeaderboardRequestedId))
        		this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), _googlePlayLeaderboardRequestedId), 22222);
        	else
        		this.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 33333);
            
        	// Cleared after launching so a later reconnection does not reopen the same screen.
        	_googlePlayLeaderboardRequested = false; 
            _googlePlayLeaderboardRequestedId = "";
        }
        else if(_googlePlayAchievementsRequested)
        {
            this.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 11111);
            _googlePlayAchievementsRequested = false;
        }
	}
	
	@Override
	public void googleServicesShowLeaderboard(final String leaderboardId) 
	{
		// When signed out, the request is remembered and user sign-in begins, which leads to
		// onSignInSucceeded. If services are unusable, the request stays pending and no sign-in
		// starts.
		if(isGoogleServicesSignedIn())
			this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId), 22222);
		else
		{
			_googlePlayLeaderboardRequestedId = leaderboardId;
			_googlePlayLeaderboardRequested = true; 
			if(Utils.canUseServices()) BxActivity.this.beginUserInitiatedSignIn();
		}
	}

	@Override
	public void googleServicesShowLeaderboards() 
	{
		if(isGoogleServicesSignedIn())
			this.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 33333);
		else
		{
			// The empty id tells onSignInSucceeded to open the all-leaderboards screen.
			_googlePlayLeaderboardRequested = true; 
			_googlePlayLeaderboardRequestedId = "";
			if(Utils.canUseServices()) BxActivity.this.beginUserInitiatedSignIn();
		}
	}

	/**
	 * Unlike the show methods, nothing is queued while signed out, so the score is dropped.
	 */
	@Override
	public void googleServicesSubmitScore(final String leaderboardId, final long score) 
	{
		// Score is only submitted when signed in
		if(isGoogleServicesSignedIn())
		{
			Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);
		}
	}
	
	@Override
	public void googleServicesShowAchievements() 
	{
		if(isGoogleServicesSignedIn())
			this.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 11111);
		else
		{
			_googlePlayAchievementsRequested = true;
			if(Utils.canUseServices()) BxActivity.this.beginUserInitiatedSignIn();
		}
	}
	
	@Override 
	public void googleServicesUnlockAchievement(String achievementId)
	{
		// Like score submission, unlocks and increments made while signed out are lost.
		if(isGoogleServicesSignedIn())
			Games.Achievements.unlock(getApiClient(), achievementId);
	}
	
	@Override
	public void googleServicesUnlockIncrementalAchievement(String achievementId, int numSteps)
	{
		if(isGoogleServicesSignedIn())
			Games.Achievements.increment(getApiClient(), achievementId, numSteps);
	}
	
	@Override
	public void googleServicesShowPlusOne()
	{
	}
	
	@Override
	public void googleServicesHidePlusOne()
	{
	}
	
	@Override
	public void googleServicesSignIn()
	{
		// This starts sign-in without queuing any screen, so success only sets
		// _googlePlayConnected.
		if(Utils.canUseServices())
			BxActivity.this.beginUserInitiatedSignIn();
	}
	
	@Override
	public boolean isGoogleServicesSignedIn()
	{
		return isSignedIn();
	}
	
	@Override
	public void onContentChanged() {
        // setContentView in onCreate triggers this, and both base hooks run for the player view.
        super.onContentChanged();
        super.onCustomContentChanged();
    }
	
	
}
