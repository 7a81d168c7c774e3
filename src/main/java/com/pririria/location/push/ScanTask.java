/*
 * Starts a cell query while refreshCellState returns true and a Wi-Fi query otherwise, but only
 * while the engine is running.
 */
package com.pririria.location.push;

class ScanTask implements Runnable
{
  final OfflinePushEngine engine;

  ScanTask(OfflinePushEngine engine)
  {
    this.engine = engine;
  }

  @Override
  public void run()
  {
    if (this.engine.running)
      if (this.engine.refreshCellState())
        this.engine.requestCellEvents();
      else
        this.engine.requestWifiEvents();
  }
}
