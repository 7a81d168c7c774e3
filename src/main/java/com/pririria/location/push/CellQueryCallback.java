/*
 * Handles the server's answer to a cell query by comparing its timestamp with the push timestamp
 * held locally. When they match, the local cell data is updated; otherwise events are reported
 * again.
 */
package com.pririria.location.push;

import android.content.Context;

import java.util.HashMap;

class CellQueryCallback
  implements ServerCallback
{
  final OfflinePushEngine engine;
  final int cellKey;

  CellQueryCallback(OfflinePushEngine engine, int cellKey)
  {
    this.engine = engine;
    this.cellKey = cellKey;
  }

  @Override
  public void onFailure(int errorCode)
  {
  }

  @Override
  public void onEvent(String url, int code, int delay, long timestamp)
  {
    // Code 1 reports at once, and code -1 leaves the switch to check the timestamp. Code 0 and any
    // other code do nothing.
    switch (code)
    {
      case 1:
          this.engine.reportCellEvents();
        return;
      case 0:
      default:
        return;
      case -1:
    }
    // A timestamp of -1 stores an empty push map for this cell, with the current time, instead of
    // touching the database.
    if (timestamp == -1L)
    {
      this.engine.cellPushMaps.put(this.cellKey, new HashMap());
      this.engine.cellPushTimes.put(this.cellKey, System.currentTimeMillis());
      return;
    }
        // The cached value is loaded from preferences only while it is still unset.
        if (this.engine.pushTimestamp == -1L)
          this.engine.pushTimestamp = this.engine.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).getLong("push", -1L);
        // Without the database file, any stored timestamp is treated as unset, so the events are
        // reported again.
        if (!this.engine.context.getDatabasePath("v2_push.db").exists())
          this.engine.pushTimestamp = -1L;
        if ((this.engine.pushTimestamp == -1L) || (this.engine.pushTimestamp != timestamp))
        {
          this.engine.reportCellEvents();
        }
        else
        {
          this.engine.updateCellData(this.cellKey);
          return;
        }
  }
}
