/*
 * Starts telephony listening once per engine: the listening flag turns later runs into no-ops. It
 * calls initCellinfo, then needs a live context from the weak reference; without one, listening
 * stays false so a later run can retry.
 */
package com.pririria.engine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;

class CellListenerStarter implements Runnable {
  final HxCellEngine engine;

  CellListenerStarter(HxCellEngine engine) {
    this.engine = engine;
  }

  public void run() {
    if (!engine.listening) {
      engine.initCellinfo();
      Context context = (Context)engine.contextRef.get();
      if (context != null) {
        engine.listening = true;
        // API 17+ with useCellInfoApi listens for cell info and posts the poller on the main
        // looper; otherwise the mask 273 is used.
        if (Build.VERSION.SDK_INT >= 17 && engine.useCellInfoApi) {
          engine.telephonyManager.listen(engine.phoneStateListener, PhoneStateListener.LISTEN_CELL_INFO);
          new Handler(context.getMainLooper())
              .postDelayed(new CellListenerPoller(this), 1000);
        } else {
          engine.telephonyManager.listen(engine.phoneStateListener, 273);
        }
      }
    }
  }
}
