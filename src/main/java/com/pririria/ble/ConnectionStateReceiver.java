/*
 * Restarts the scan cycle when the adapter reports a new connection: it stops the current LE scan,
 * removes any pending StartScanTask so only one stays queued, and posts it at once on the worker
 * handler. BleScanner.start registers it and stop unregisters it.
 */
package com.pririria.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectionStateReceiver extends BroadcastReceiver {
	final BleScanner scanner;

	ConnectionStateReceiver(BleScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(intent.getAction())) {
			int newState = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", -1);
			if (newState == BluetoothAdapter.STATE_CONNECTED) {
				this.scanner.bluetoothAdapter.stopLeScan(this.scanner.scanCallback);
				this.scanner.handler.removeCallbacks(this.scanner.startScanTask);
				this.scanner.handler.post(this.scanner.startScanTask);
			}
		}

	}
}
