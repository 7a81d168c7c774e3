/*
 * Runs one second after CellListenerStarter begins cell-info listening and calls listen with
 * LISTEN_CELL_LOCATION for the engine's phone listener, only when engine.listenCellLocation is
 * set.
 */
package com.pririria.engine;

import android.telephony.PhoneStateListener;

class CellListenerPoller implements Runnable {
  final CellListenerStarter starter;

  CellListenerPoller(CellListenerStarter starter) {
    this.starter = starter;
  }

  public void run() {
    if (starter.engine.listenCellLocation) {
      starter.engine.telephonyManager.listen(starter.engine.phoneStateListener,
          PhoneStateListener.LISTEN_CELL_LOCATION);
    }
  }
}
