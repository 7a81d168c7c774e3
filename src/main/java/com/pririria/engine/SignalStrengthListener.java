/*
 * Turns signal-strength callbacks into dBm values on the engine's gsmCell or cdmaCell and notifies
 * cell-info and signal listeners. On API 17 or later with useCellInfoApi set, it only calls
 * engine.updateFromCellInfo(null); the base handler always runs last.
 */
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
      int cdmaDbm = signalstrength.getCdmaDbm();
      int asu = signalstrength.getGsmSignalStrength();
      if (signalstrength.isGsm()) {
        // GSM ASU converts as 2 * asu - 113 with a floor of -110: asu 10 gives -93, asu 1 gives
        // -111 raised to -110.
        int dbm = asu * 2 - 113;
        dbm = dbm >= -110 ? dbm : -110;
        // ASU 99 means unknown and is not stored. Listeners are told only when the stored value
        // actually changes.
        if (asu != 99 && dbm != engine.gsmCell.getRssi()) {
          engine.gsmCell.setRssi(dbm);
          engine.notifyCellinfoChanged(engine.gsmCell);
          engine.notifySignalChanged(engine.gsmCell);
        }
      } else {
        // CDMA dBm uses the same -110 floor, e.g. -120 is stored as -110.
        int dbm = cdmaDbm >= -110 ? cdmaDbm : -110;
        if (dbm != engine.cdmaCell.getRssi()) {
          engine.cdmaCell.setRssi(dbm);
          engine.notifyCellinfoChanged(engine.cdmaCell);
          engine.notifySignalChanged(engine.cdmaCell);
        }
      }
    }
    super.onSignalStrengthsChanged(signalstrength);
  }
}
