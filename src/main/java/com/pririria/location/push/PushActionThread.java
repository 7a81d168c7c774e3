/*
 * Runs one push service intent off the calling thread: a check-event action asks the engine for a
 * check and a check-alive action makes it check at once.
 */
package com.pririria.location.push;

import android.content.Intent;

class PushActionThread extends Thread {
	final PushService service;
	final Intent intent;

	PushActionThread(PushService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	public void run() {
		// Intents with no action, or any other action, do nothing, and so does a null engine.
		if ((intent != null) && (intent.getAction() != null)) {
			String action = intent.getAction();
			if ("com.pririria.location.push.action.CHECK_EVENT".equals(action)) {
				intent.getLongExtra("CkeckMinTs", -1L);
				if (service.engine != null) {
					service.engine.requestCheck();
				}
			} else if (("com.pririria.location.push.action.CHECK_ALIVE"
					.equals(action))
					&& (service.engine != null))
				service.engine.checkNow();
		}
		super.run();
	}
}
