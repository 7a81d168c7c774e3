/*
 * Callback taking the Wifiinfo array built from a WiFi scan.
 */
package com.pririria.engine;

public interface OnWifiChangeListener {
  public void onWifiInfoChange(Wifiinfo wifi[]);
}
