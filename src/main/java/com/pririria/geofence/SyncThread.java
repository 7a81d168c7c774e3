package com.pririria.geofence;

/**
 * Started by GeofenceService.onCreate: runs the key check off the main thread, since it goes to the
 * network. verifyConnection itself retries on the service's handler until the check answers.
 */
class SyncThread extends Thread {
	final GeofenceService service;

	SyncThread(GeofenceService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.verifyConnection();
	}
}
