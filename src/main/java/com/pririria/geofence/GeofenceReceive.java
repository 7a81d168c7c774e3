/*
 * Forwards boot, CHECK_EVENT and CHECK_ALIVE broadcasts to GeofenceService with the same action,
 * and starts the service with no action for anything else.
 */
package com.pririria.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceReceive extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent = new Intent(context,GeofenceService.class);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            serviceIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
            context.startService(serviceIntent);
        } else if ("com.pririria.geofence.action.CHECK_EVENT".equals(action)) {
            serviceIntent.setAction("com.pririria.geofence.action.CHECK_EVENT");
            // The "CkeckMinTs" extra is copied under the same key; when the broadcast lacks it,
            // the service gets -1.
            serviceIntent.putExtra("CkeckMinTs",
                    intent.getLongExtra("CkeckMinTs", -1));
            context.startService(serviceIntent);
        } else if ("com.pririria.geofence.action.CHECK_ALIVE".equals(action)) {
            serviceIntent.setAction("com.pririria.geofence.action.CHECK_ALIVE");
            context.startService(serviceIntent);
        } else {
            // Unknown or null actions still start the service, just without an action.
            context.startService(serviceIntent);
        }
	}
}
