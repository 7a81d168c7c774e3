/*
 * Handler task that restarts the client and posts itself again 30 minutes later.
 */
package com.pririria.comet;

class KeepAliveTask implements Runnable {

	final CometPushClient owner;

	KeepAliveTask(CometPushClient client) {
		super();
		owner = client;
	}

	public void run() {
		owner.keepAlive();
		owner.handler.postDelayed(owner.keepAliveTask, 0x1b7740L);
	}
}
