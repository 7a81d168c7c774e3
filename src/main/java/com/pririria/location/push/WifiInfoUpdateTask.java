package com.pririria.location.push;

import com.pririria.engine.Wifiinfo;

import java.io.File;

class WifiInfoUpdateTask
  implements Runnable
{
  final OfflinePushEngine engine;
  final Wifiinfo[] wifiInfos;

  WifiInfoUpdateTask(OfflinePushEngine paramPushEngine, Wifiinfo[] paramArrayOfWifiinfo)
  {
    this.engine = paramPushEngine;
    this.wifiInfos = paramArrayOfWifiinfo;
  }

  @Override
  public void run()
  {
    synchronized (this.engine)
    {
      if (!this.engine.refreshCellState())
      {
        int i = 0;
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
            if (!localFile.exists())
              return;
            localPushDatabase = new PushDatabase(this.engine.context).open();
            if (!localPushDatabase.hasMeTable())
            {
              localPushDatabase.close();
              return;
            }
            String str2 = localPushDatabase.getEventIdsByMac(macs);
            localPushDatabase.close();
            this.engine.handleEventIds(str2);
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            if (localPushDatabase != null)
              localPushDatabase.close();
            this.engine.clearPushState();
          }
        }
      }
    }
  }
}
