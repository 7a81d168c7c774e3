package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

/**
 * Adds the cell locator's fixes to the WiFi locator's samples and ends a batch, so they are
 * averaged in.
 */
class LocationHandler implements HxLocationListener {
  final WifiLocator locator;

  LocationHandler(WifiLocator locator) {
    this.locator = locator;
  }

  @Override
  public void onLocationChanged(HxLocation location) {
    if (location != null) {
      locator.aggregator.addSample(new MobileLocation(location));
      WifiLocator.deliverScanResults(locator, null);
    }
  }
}
