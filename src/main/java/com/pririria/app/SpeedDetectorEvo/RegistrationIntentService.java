package com.pririria.app.SpeedDetectorEvo;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by MyApp on every launch for the push registration. No push library is in this build,
 * so there is no token to register and the service ends at once.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
