package com.pririria.mobilelocus;

/**
 * Runs when a held-back location's 10 s are over: publishes it.
 */
class StaticRefreshTask implements Runnable {
  final WifiLocator locator;

  StaticRefreshTask(WifiLocator locator) {
    this.locator = locator;
  }

  @Override
  public void run() {
    WifiLocator.deliverLocation(locator, locator.pendingLocation);
  }
}
