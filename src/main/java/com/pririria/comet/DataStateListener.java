package com.pririria.comet;

import android.telephony.PhoneStateListener;
import android.util.Log;

class DataStateListener extends PhoneStateListener {

	DataStateListener(CometSocketClient cometsocketclient) {
		super();
		client = cometsocketclient;
	}

	public void onDataConnectionStateChanged(int i) {
		if (client.showLog)
			Log.d("HxCometSocket", (new StringBuilder())
					.append("onDataConnectionStateChanged,").append(i)
					.toString());
		switch (i) {
		case 0:
			client.closeSocket();

		default:
			super.onDataConnectionStateChanged(i);
		}

	}

	final CometSocketClient client;

}
