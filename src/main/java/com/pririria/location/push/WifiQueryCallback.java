/*
 * Handles the server's answer to a Wi-Fi query the same way the cell query is handled. A matching
 * push timestamp starts a Wi-Fi scan against the local database. A missing database or a different
 * timestamp reports Wi-Fi events again.
 */
package com.pririria.location.push;

import android.content.Context;

class WifiQueryCallback
  implements ServerCallback
{
  final OfflinePushEngine engine;
  final PushRequest request;

  WifiQueryCallback(OfflinePushEngine engine, PushRequest request)
  {
    this.engine = engine;
    this.request = request;
  }

  @Override
  public void onFailure(int errorCode)
  {
    // A failed query reposts the same request one minute later.
    this.engine.handler.postDelayed(this.request, 60000L);
  }

  @Override
  public void onEvent(String url, int code, int delay, long timestamp)
  {
    switch (code)
    {
      case 1:
        this.engine.reportWifiEvents();
        return;
      case -1:
        break;
      default:
        return;
    }
    // Unlike the cell query, a timestamp of -1 here stores nothing and simply ends.
    if (timestamp == -1L)
    {
      return;
    }
    if (this.engine.pushTimestamp == -1L)
      this.engine.pushTimestamp = this.engine.context.getSharedPreferences("HxPushEngine", Context.MODE_PRIVATE).getLong("push", -1L);
    // Without the database file, the cached timestamp is discarded, so the next branch reports
    // again.
    if (!this.engine.context.getDatabasePath("v2_push.db").exists())
      this.engine.pushTimestamp = -1L;
    if ((this.engine.pushTimestamp == -1L) || (this.engine.pushTimestamp != timestamp))
    {
      this.engine.reportWifiEvents();
    }
    else
    {
      this.engine.scanWifi();
      return;
    }
  }
}
