package com.pririria.app.speeddetector.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adlocus.PushAd;

import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
	
    public static final String ACTION_END_2 = "com.pririria.app.RailTimeline_ActionEnd2";

    // Disables push ads: in Taiwan only on the end action, elsewhere always.
	public void onReceive(Context context, Intent intent) {
			
		// The country comes from this context's resource configuration, which follows the app's
		// resources rather than the JVM default locale.
		String country = context.getResources().getConfiguration().locale.getCountry();

    	// Compares country codes only, so any language paired with the Taiwan country code takes
    	// this branch.
    	if(Locale.TAIWAN.getCountry().equals(country))
    	{
    		// Calling equals on the constant keeps a null action from throwing.
    		if (ACTION_END_2.equals(intent.getAction())) {
				PushAd.disablePush(context);
		    }
    	}
    	else
    	{			
    		// for other users - disable push
    		PushAd.disablePush(context);
    	}
		
	}
}
