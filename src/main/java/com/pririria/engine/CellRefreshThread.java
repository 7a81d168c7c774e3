/*
 * Waits 60 seconds (1000 * 120 / 2 ms) and then calls engine.refresh once; an interrupt only cuts
 * the wait short.
 */
package com.pririria.engine;

class CellRefreshThread extends Thread {
  final HxCellEngine engine;

  CellRefreshThread(HxCellEngine engine) {
    super();
    this.engine = engine;
  }

  public void run() {
    try {
      Thread.sleep(1000 * 120 / 2);
    } catch (InterruptedException e) {
    }
    engine.refresh();
    super.run();
  }
}
