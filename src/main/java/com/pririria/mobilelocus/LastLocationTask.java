package com.pririria.mobilelocus;

/**
 * Runs 1 s after a batch: publishes the average of the samples.
 */
class LastLocationTask implements Runnable {
  final WifiLocator locator;

  LastLocationTask(WifiLocator locator) {
    this.locator = locator;
  }

  @Override
  public void run() {
    WifiLocator.deliverLocation(locator, locator.aggregator.computeLocation());
  }
}
