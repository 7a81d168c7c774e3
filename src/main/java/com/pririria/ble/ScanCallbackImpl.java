/*
 * Receives each LE advertisement from the adapter, logs the device and the raw bytes in hex, and
 * passes a parsed ScanRecord to the scanner's record listener along with the keys from
 * ScanRecord.buildKeys. The key with RSSI and address is stored in the scanner's lastKey.
 * Exceptions thrown by the listener are caught and printed, so they never leave onLeScan.
 */
package com.pririria.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

class ScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
    final BleScanner scanner;

    ScanCallbackImpl(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d("Beacon:", device.toString());
        Log.d("Beacon:", BleScanner.toHex(scanRecord));
        if (this.scanner.recordListener != null) {
            ScanRecord record = new ScanRecord(device, rssi, scanRecord);
            String[] keys = ScanRecord.buildKeys(scanRecord, device.getAddress(), rssi);
            this.scanner.lastKey = keys[0];
            String rawData = keys[1];

            try {
                scanner.recordListener.onCatchBeaconRecord(this.scanner.lastKey, rawData, record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
