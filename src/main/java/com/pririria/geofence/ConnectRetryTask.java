/*
 * Runnable that re-runs the service's connection check for delayed retries.
 */
package com.pririria.geofence;

class ConnectRetryTask implements Runnable {
	final GeofenceService service;

	ConnectRetryTask(GeofenceService service){
		this.service = service;
	}
	
	@Override
	public void run() {
		service.verifyConnection();
	}
}
