/*
 * Runs a periodic check that reports cell-based events when refreshCellState returns true and
 * Wi-Fi events otherwise.
 */
package com.pririria.location.push;

class CellCheckTask implements Runnable
{
  final OfflinePushEngine engine;

  CellCheckTask(OfflinePushEngine engine)
  {
    this.engine = engine;
  }

  @Override
  public void run()
  {
      if (engine.refreshCellState())
          engine.reportCellEvents();
        else
          engine.reportWifiEvents();
  }
}
