/*
 * Handles one broadcast action on the client's executor. A connectivity change closes the socket
 * so the read loop reconnects. A ping sends a hook message, waits 15 seconds for any server data,
 * and closes the socket if none arrived.
 */
package com.pririria.comet;

import android.net.ConnectivityManager;

class ActionTask implements Runnable {

	ActionTask(ConnectivityReceiver connectivityreceiver, String action) {
		super();
		receiver = connectivityreceiver;
		this.action = action;
	}

	public void run() {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			receiver.client.closeSocket();
		} else if ("com.pririria.comet.action.ACTION_PING".equals(action)) {
			// Cleared here and set by the read loop when a full message arrives; if it is still
			// false after the wait, the socket is closed.
			receiver.client.connected = false;
			receiver.client.writeMessage("{\"a\": \"hook\",\"d\": \"" + receiver.client.deviceId + "\",\"rd\": \"" + receiver.client.rdCode
					+ "\"}");
			try {
				Thread.sleep(15000L);
			} catch (InterruptedException interruptedexception) {
			}
			receiver.client.onConnectionChecked(receiver.client.connected);
			if (!receiver.client.connected)
				receiver.client.closeSocket();
		}

	}

	final ConnectivityReceiver receiver;
	final String action;
}
