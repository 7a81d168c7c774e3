/*
 * Verifies the app key on its own thread, retrying every 30 seconds while the check returns -999.
 * A result of 1 starts the engine, retrying every 30 seconds until it starts, the engine goes
 * inactive or the service is destroyed. Any other result logs the error, clears the enabled flag
 * and stops the service.
 */
package com.pririria.location.push;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

class PushCheckThread extends Thread {
	final PushService service;

	PushCheckThread(PushService service) {
		this.service = service;
	}

	public void run() {
		// The Looper is prepared before the engine calls, and the finally block enters Looper.loop
		// on every exit path, so this thread keeps serving its message queue after the checks end.
		Looper.prepare();
		try {
			while (true) {
				int result = service.engine.verifyAppKey();
				if (result != -999) {
					if (result == 1) {
						// An inactive engine stops the service and ends the retries. The destroyed
						// flag is checked only after each sleep.
						while (!service.engine.start()) {
							if (!service.engine.isActive()) {
								service.enabled = false;
								service.stopService(new Intent(service, PushService.class));
								break;
							}

							try {
								Thread.sleep(30000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (service.destroyed)
								break;
						}
						// Leaves the verify loop once the start loop ends for any reason.
						break;
					} else {
						Log.e("ProMe", "Invalid appKey");
						service.enabled = false;
						service.stopService(new Intent(service, PushService.class));
						break;
					}
				}
				try {
					Thread.sleep(30000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (service.destroyed)
					return;
			}
		} finally {
			Looper.loop();
		}
		super.run();
	}
}
