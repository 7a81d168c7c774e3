/*
 * Starts GeofenceService for every broadcast it gets, passing BOOT_COMPLETED on as the action and
 * sending any other broadcast as a plain start with no action.
 */
package com.pririria.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent = new Intent(context,GeofenceService.class);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            serviceIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
            context.startService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
	}
}
