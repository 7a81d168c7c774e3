package com.pririria.mobilelocus;

import com.pririria.engine.Wifiinfo;

/**
 * Takes one access point's answer: it is cached and the scanned access point is handed back to
 * the locator, which now finds it. After a failure the access point is asked again on its next
 * scan.
 */
class WifiCallback {
  final WifiLocator locator;
  final Wifiinfo wifi;

  WifiCallback(WifiLocator locator, Wifiinfo wifi) {
    this.locator = locator;
    this.wifi = wifi;
  }

  void onResult(WifiEntry entry) {
    synchronized (locator) {
      locator.pendingScans.remove(wifi.getMac());
      if (entry != null)
        locator.wifiCache.put(wifi.getMac(), entry);
    }
    if (entry != null)
      WifiLocator.deliverScanResults(locator, new Wifiinfo[] {wifi});
  }
}
