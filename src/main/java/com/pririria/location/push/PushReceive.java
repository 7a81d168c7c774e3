/*
 * Turns three broadcasts (boot completed, CHECK_EVENT and CHECK_ALIVE) into start commands for
 * PushService with the same action. Any other action still starts the service, just without an
 * action set.
 */
package com.pririria.location.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririria.location.push.analytics.HxPushAnalyticsTracker;

public class PushReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Intent startIntent = new Intent(context, PushService.class);
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            startIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
        }
        else if ("com.pririria.location.push.action.CHECK_EVENT".equals(action)) {
            startIntent.setAction("com.pririria.location.push.action.CHECK_EVENT");
            // The CkeckMinTs extra is copied across, with -1 when the sender gave none.
            startIntent.putExtra("CkeckMinTs", intent.getLongExtra("CkeckMinTs", -1L));
        }
        else if ("com.pririria.location.push.action.CHECK_ALIVE".equals(action)) {
        	startIntent.setAction("com.pririria.location.push.action.CHECK_ALIVE");
        	 // Analytics are uploaded here, before the service is started.
        	 HxPushAnalyticsTracker.getInstance().upload(context);
        }
        context.startService(startIntent);
    }
}
