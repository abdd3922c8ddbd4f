/*
 * Alarm target that starts BxService with a fresh explicit intent, so the broadcast's own extras
 * are not passed on.
 */
package com.galvenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartBxService extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Intent serviceIntent = new Intent(context, BxService.class);
        context.startService(serviceIntent);
	}
}
