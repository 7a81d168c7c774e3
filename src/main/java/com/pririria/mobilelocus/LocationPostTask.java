/*
 * Handler callback that, while holding the CellLocator's lock, passes the locator's
 * pendingLocation to its updater through deliverLocation.
 */
package com.pririria.mobilelocus;

class LocationPostTask implements Runnable {
	final CellLocator owner;

	LocationPostTask(CellLocator owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized (owner) {
			CellLocator.deliverLocation(owner, owner.pendingLocation);
		}
	}
}
