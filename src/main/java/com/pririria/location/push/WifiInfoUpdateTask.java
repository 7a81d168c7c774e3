/*
 * Matches a Wi-Fi scan against the local push database and passes the resulting event IDs to the
 * engine. It runs only when refreshCellState returns false. It holds the engine's lock and then
 * PushDatabase.LOCK, in that order.
 */
package com.pririria.location.push;

import com.pririria.engine.Wifiinfo;

import java.io.File;

class WifiInfoUpdateTask
  implements Runnable
{
  final OfflinePushEngine engine;
  final Wifiinfo[] wifiInfos;

  WifiInfoUpdateTask(OfflinePushEngine engine, Wifiinfo[] wifiInfos)
  {
    this.engine = engine;
    this.wifiInfos = wifiInfos;
  }

  @Override
  public void run()
  {
    synchronized (this.engine)
    {
      if (!this.engine.refreshCellState())
      {
        int i = 0;
        // MACs keep their scan order, and the first one is also stored on the engine. An empty
        // scan gives an empty array and leaves firstWifiMac unchanged.
        String macs[] = new String[this.wifiInfos.length];
        for (Wifiinfo wifiinfo : this.wifiInfos)
        {
          if (i == 0)
            this.engine.firstWifiMac = wifiinfo.getMac();
          macs[(i++)] = wifiinfo.getMac();
        }
        synchronized (PushDatabase.LOCK)
        {
          PushDatabase localPushDatabase = null;
          try
          {
            File localFile = this.engine.context.getDatabasePath("v2_push.db");
            // With no database file yet there is nothing to match, so the task returns without
            // error.
            if (!localFile.exists())
              return;
            localPushDatabase = new PushDatabase(this.engine.context).open();
            // A database without the me table is closed and skipped.
            if (!localPushDatabase.hasMeTable())
            {
              localPushDatabase.close();
              return;
            }
            String eventIds = localPushDatabase.getEventIdsByMac(macs);
            // The database is closed before handleEventIds runs, so the engine's handling does not
            // run against an open connection.
            localPushDatabase.close();
            this.engine.handleEventIds(eventIds);
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            // The database is closed only if open() got far enough to assign it. The push state is
            // then cleared.
            if (localPushDatabase != null)
              localPushDatabase.close();
            this.engine.clearPushState();
          }
        }
      }
    }
  }
}
