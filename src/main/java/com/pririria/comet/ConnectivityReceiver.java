/*
 * Turns connectivity-change and ping broadcasts into ActionTasks on the client's executor, so the
 * socket write and the 15 second wait do not block the receiver's thread.
 */
package com.pririria.comet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

class ConnectivityReceiver extends BroadcastReceiver {

	ConnectivityReceiver(CometSocketClient cometsocketclient) {
		super();
		client = cometsocketclient;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		client.executor.schedule(new ActionTask(this, action), 0L,
				TimeUnit.SECONDS);
	}

	final CometSocketClient client;

}
