/*
 * Callback taking the primary, secondary and tertiary values of a changed CachedLocation.
 */
package com.pririria.engine;

public interface WifiLacListener {
  public void onWifiLacChanged(int primary, int secondary, int tertiary);
}
