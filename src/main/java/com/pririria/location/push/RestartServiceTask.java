/*
 * Starts PushService again when run, for example after being posted to a handler.
 */
package com.pririria.location.push;

import android.content.Intent;

class RestartServiceTask implements Runnable {
	final PushService service;

	RestartServiceTask(PushService service) {
		this.service = service;
	}

	public void run() {
		service.startService(new Intent(service, PushService.class));
	}
}
