/*
 * Downloads and restores the push database on its own thread after a Wi-Fi sync. It follows the
 * same steps as the cell sync: restore under PushDatabase.LOCK, reset the stored feedback when a
 * new ten-day period starts, then save the timestamp. It then starts a Wi-Fi scan. On any failure
 * it schedules another scan one minute later.
 */
package com.pririria.location.push;

import android.content.Context;

class DatabaseDownloadThread extends Thread
{
  final WifiSyncCallback owner;
  final String downloadUrl;
  final long timestamp;

  DatabaseDownloadThread(WifiSyncCallback owner, String downloadUrl, long timestamp)
  {
    this.owner = owner;
    this.downloadUrl = downloadUrl;
    this.timestamp = timestamp;
  }

  @Override
  public void run()
  {
    // The download runs on this thread, not on the thread that delivered the sync callback.
    if (this.owner.engine.downloadDatabase(this.downloadUrl))
    {
      synchronized (PushDatabase.LOCK)
      {
        try
        {
          if (this.owner.engine.restoreDatabase())
          {
          PushDatabase localPushDatabase = new PushDatabase(this.owner.engine.context);
          localPushDatabase.open();
          localPushDatabase.countEvents();
          localPushDatabase.countPendingLids();
          localPushDatabase.close();
          // the stored feedback is dropped whenever a new ten-day period starts
          long day = this.timestamp / 86400000 / 10L;
          if (day != this.owner.engine.lastDayIndex)
          {
            this.owner.engine.lastDayIndex = day;
            this.owner.engine.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).edit().remove("feedback").commit();
          }
          // The timestamp is recorded only after a successful restore. A later sync with the same
          // timestamp can then be recognised as already installed.
          this.owner.engine.pushTimestamp = this.timestamp;
          this.owner.engine.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).edit().putLong("push", this.timestamp).commit();
          this.owner.engine.scanWifi();
          return;
          }
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
          // After clearing the push state, control leaves the lock and reaches the one-minute
          // retry below.
          this.owner.engine.clearPushState();
        }
      }
    }
    // Reached when the download fails, when the restore returns false, or after an exception.
    this.owner.engine.scheduleScan(60000L);
    super.run();
  }
}
