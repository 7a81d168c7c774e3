/*
 * Handles the server's answer to a cell sync. Code 1 downloads and restores a new push database
 * when its timestamp differs from the current one, then records that timestamp in memory and in
 * preferences and updates this cell's data. Code 0 reschedules the engine's cell check after the
 * delay the server gives.
 */
package com.pririria.location.push;

import android.content.Context;

class CellSyncCallback
  implements ServerCallback
{
  final OfflinePushEngine engine;
  final int cellKey;

  CellSyncCallback(OfflinePushEngine engine, int cellKey)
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
    switch (code)
    {
      case 1:
        // The database with this timestamp is already installed, so nothing is downloaded.
        if (this.engine.pushTimestamp == timestamp)
          return;
        if (this.engine.downloadDatabase(url))
        {
          // The restore and the reads that follow hold PushDatabase.LOCK, so other users of the
          // database do not see a half-restored file.
          synchronized (PushDatabase.LOCK)
          {
            try
            {
              if (this.engine.restoreDatabase())
              {
                PushDatabase localPushDatabase = new PushDatabase(this.engine.context);
                localPushDatabase.open();
                localPushDatabase.countEvents();
                localPushDatabase.countPendingLids();
                localPushDatabase.close();
                // the stored feedback is dropped whenever a new ten-day period starts
                long dayIndex = timestamp / 86400000 / 10L;
                if (dayIndex != this.engine.lastDayIndex)
                {
                  this.engine.lastDayIndex = dayIndex;
                  this.engine.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).edit().remove("feedback").commit();
                }
                // The new timestamp is saved only after a successful restore. A failed attempt
                // therefore leaves the old value, and the next sync tries again.
                this.engine.pushTimestamp = timestamp;
                this.engine.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).edit().putLong("push", timestamp).commit();
                this.engine.updateCellData(this.cellKey);
                return;
              }
            }
            catch (Exception localException)
            {
              localException.printStackTrace();
              // A failed restore clears the push state and then falls through to the retry below.
              this.engine.clearPushState();
            }
          }
        }
        // Reached when the download fails, when the restore returns false, or after an exception.
        // In each case a scan is scheduled one minute later.
        this.engine.scheduleScan(60000L);
        return;
      case 0:
        // Removing the pending check first keeps a single cell check queued. A delay of 300
        // seconds posts it 300,000 ms later.
        this.engine.handler.removeCallbacks(this.engine.cellCheckTask);
        this.engine.handler.postDelayed(this.engine.cellCheckTask, delay*1000);
        return;
      default:
    }
  }
}
