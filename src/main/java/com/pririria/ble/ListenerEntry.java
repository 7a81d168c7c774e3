/*
 * Pairs a BeaconInfo with the listener BeaconManager calls when that beacon appears.
 */
package com.pririria.ble;

class ListenerEntry {
    final BeaconManager owner;
    public BeaconInfo info;
    public BeaconManager.SingleBeaconListener listener;

    ListenerEntry(BeaconManager owner) {
        this.owner = owner;
    }
}
