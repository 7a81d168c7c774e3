package com.pririria.ble;

/**
 * Called once per registration when a matching beacon is seen. The registration is then discarded.
 */
public interface BeaconManager$SingleBeaconListener {
  public void onTriggerChange(BeaconInfo info);
}
