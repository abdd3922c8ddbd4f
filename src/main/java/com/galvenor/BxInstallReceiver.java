/*
 * Handles the install referrer broadcast and forwards it to the Analytics campaign receiver. On
 * the first run it assigns a stored "appNext" bucket, then saves the referrer string in the
 * default preferences, or "ERROR!" when none is sent.
 */
package com.galvenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class BxInstallReceiver extends BroadcastReceiver {
	/**
	 * Static guard that drops a broadcast arriving while one is being handled; it is cleared at
	 * the end and in the catch.
	 */
	static private boolean currentlyReceiving = false;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{	 
			if(!currentlyReceiving)
			{
		        currentlyReceiving = true;
		        new CampaignTrackingReceiver().onReceive(context, intent);
		        
		        /////////////////////////
		        // Defining AppNext Behavior (on new intent)
		        int installNextFlag = PreferenceManager.getDefaultSharedPreferences(context).getInt("appNext", 0);
		        // 0 means undecided; once 1 or -1 is stored, later broadcasts leave it unchanged.
		        if(installNextFlag == 0){
		        	//0 not yet defined
		        	int e = (int)(System.currentTimeMillis() % 100);
		        	if(e <= 5){
		 			   	SharedPreferences.Editor editme = PreferenceManager.getDefaultSharedPreferences(context).edit();
		 			   	editme.putInt("appNext", 1);
			    		editme.commit();
		        	}	
		        	else{
		        		SharedPreferences.Editor editme = PreferenceManager.getDefaultSharedPreferences(context).edit();
		 			   	editme.putInt("appNext", -1);
		        		editme.commit();
		        	}
		        }

		        String referrer = intent.getExtras().getString("referrer");

		        if(referrer != null)
		        {
				   	SharedPreferences.Editor editme = PreferenceManager.getDefaultSharedPreferences(context).edit();
				   	editme.putString("referrer", referrer);
				   	editme.commit();
		        }
		        else
		        {
				   	// The "ERROR!" marker distinguishes a broadcast that had no referrer from an
				   	// app that never received one.
				   	SharedPreferences.Editor editme = PreferenceManager.getDefaultSharedPreferences(context).edit();
				   	editme.putString("referrer", "ERROR!");
				   	editme.commit();
		        }
		        	
		        Log.v("BxAds", "BxAds - saved referrer is: " + referrer);
		        currentlyReceiving = false;
			}
	    } catch (Exception e) {
	        // Any exception skips the remaining steps but clears the guard so a later broadcast is
	        // still handled.
	        currentlyReceiving = false;
	    }
	}
}
