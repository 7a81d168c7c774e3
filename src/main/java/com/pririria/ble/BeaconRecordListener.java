/*
 * Receives each advertisement BleScanner sees, with key, raw hex and parsed record.
 */
package com.pririria.ble;

public interface BeaconRecordListener {
  void onCatchBeaconRecord(String key, String rawData, ScanRecord record);
}
