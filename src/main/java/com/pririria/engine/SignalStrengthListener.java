package com.pririria.engine;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class SignalStrengthListener extends PhoneStateListener {
  final HxCellEngine engine;

  SignalStrengthListener(HxCellEngine engine) {
    super();
    this.engine = engine;
  }

  public void onSignalStrengthsChanged(SignalStrength signalstrength) {
    if (Build.VERSION.SDK_INT >= 17 && engine.useCellInfoApi)
      engine.updateFromCellInfo(null);
    else {
      int i = signalstrength.getCdmaDbm();
      int j = signalstrength.getGsmSignalStrength();
      if (signalstrength.isGsm()) {
        // Converts GSM ASU to dBm (asu 10 gives -93), never below -110.
        int k = j * 2 - 113;
        k = k >= -110 ? k : -110;
        // ASU 99 means unknown and is not stored. Listeners are told only when the stored value
        // actually changes.
        if (j != 99 && k != engine.gsmCell.getRssi()) {
          engine.gsmCell.setRssi(k);
          engine.notifyCellinfoChanged(engine.gsmCell);
          engine.notifySignalChanged(engine.gsmCell);
        }
      } else {
        // CDMA dBm is floored at -110 like GSM.
        int l = i >= -110 ? i : -110;
        if (l != engine.cdmaCell.getRssi()) {
          engine.cdmaCell.setRssi(l);
          engine.notifyCellinfoChanged(engine.cdmaCell);
          engine.notifySignalChanged(engine.cdmaCell);
        }
      }
    }
    super.onSignalStrengthsChanged(signalstrength);
  }
}
