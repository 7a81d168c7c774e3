/*
 * Background thread that loads the reference beacon once, away from the thread that builds the
 * manager.
 */
package com.pririria.ble;

class RefreshThread extends Thread {

	public void run() {
		owner.loadRefBeacon();
	}

	RefreshThread(BeaconRssiManager beaconrssimanager) {
	
		super(); 
		owner = beaconrssimanager; 
	}


	final BeaconRssiManager owner;
}
