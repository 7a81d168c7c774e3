/*
 * Applies a new cell reading to the engine under the engine's lock. The mcc and mnc are always
 * overwritten. processCell runs only when the cell ID or the LAC differs from the stored pair.
 */
package com.pririria.location.push;

import com.pririria.engine.Cellinfo;

class CellInfoUpdateTask
  implements Runnable
{
  final OfflinePushEngine engine;
  final Cellinfo cellInfo;

  CellInfoUpdateTask(OfflinePushEngine engine, Cellinfo cellInfo)
  {
    this.engine = engine;
    this.cellInfo = cellInfo;
  }

  @Override
  public void run()
  {
    synchronized (this.engine)
    {
      this.engine.mcc = this.cellInfo.getMcc();
      this.engine.mnc = this.cellInfo.getMnc();
      // Either value changing is enough: the same cell ID under a different LAC still counts as a
      // new cell.
      if ((this.engine.cellId != this.cellInfo.getCellID()) || (this.engine.lac != this.cellInfo.getLac()))
      {
        this.engine.cellId = this.cellInfo.getCellID();
        this.engine.lac = this.cellInfo.getLac();
        this.engine.processCell();
      }
    }
  }
}
