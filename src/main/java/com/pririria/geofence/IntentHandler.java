/*
 * Handler on the service's worker looper that passes each message's Intent to handleIntent, so
 * intents run sequentially off the main thread.
 */
package com.pririria.geofence;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class IntentHandler extends Handler {
	final GeofenceService service;

	public IntentHandler(GeofenceService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		service.handleIntent((Intent) msg.obj);
	}

}
