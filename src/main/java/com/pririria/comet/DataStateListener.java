/*
 * Closes the client's socket when mobile data disconnects, which makes the read loop fail and
 * reconnect on a later run; every state is logged when logging is on.
 */
package com.pririria.comet;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

class DataStateListener extends PhoneStateListener {

	DataStateListener(CometSocketClient cometsocketclient) {
		super();
		client = cometsocketclient;
	}

	public void onDataConnectionStateChanged(int state) {
		if (client.showLog)
			Log.d("HxCometSocket", (new StringBuilder())
					.append("onDataConnectionStateChanged,").append(state)
					.toString());
		switch (state) {
		case TelephonyManager.DATA_DISCONNECTED:
			// Falls through to the default case so the superclass still receives every state.
			client.closeSocket();

		default:
			super.onDataConnectionStateChanged(state);
		}

	}

	final CometSocketClient client;

}
