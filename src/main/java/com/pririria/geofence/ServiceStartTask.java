/*
 * Runnable posted to the main thread that starts the service's fence engine.
 */
package com.pririria.geofence;

class ServiceStartTask implements Runnable {
	final GeofenceService service;

	ServiceStartTask(GeofenceService service) {
		this.service = service;
	}

	public void run() {
		service.fenceManager.start();
	}
}
