package com.pririria.ble;

/**
 * Called once when a stored beacon triggers, after it is removed from storage.
 */
public interface BeaconManager$BeaconManagerListener {
  public void onTrigger(BeaconInfo info);
}
