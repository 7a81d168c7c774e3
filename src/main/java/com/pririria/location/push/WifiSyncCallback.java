/*
 * Handles the server's answer to a Wi-Fi sync. Code 1 starts a database download on a separate
 * thread, code 0 reschedules the engine's cell check, and a failure retries the request after one
 * minute.
 */
package com.pririria.location.push;

class WifiSyncCallback
  implements ServerCallback
{
  final OfflinePushEngine engine;
  final PushRequest request;

  WifiSyncCallback(OfflinePushEngine engine, PushRequest request)
  {
    this.engine = engine;
    this.request = request;
  }

  @Override
  public void onFailure(int errorCode)
  {
    this.engine.handler.postDelayed(this.request, 60000L);
    return;
  }

  @Override
  public void onEvent(String url, int code, int delay, long timestamp)
  {
    switch (code)
    {
      case 1:
        new DatabaseDownloadThread(this, url, timestamp).start();
        return;
      case 0:
        // The delay is in seconds; 60 becomes 60,000 ms. Removing any queued check first keeps a
        // single one pending.
        this.engine.handler.removeCallbacks(this.engine.cellCheckTask);
        this.engine.handler.postDelayed(this.engine.cellCheckTask, delay*1000);
        return;
      default:
        return;
    }
  }
}
