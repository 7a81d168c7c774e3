/*
 * Turns telephony callbacks into updates of the engine's shared gsmCell and cdmaCell records. On
 * API 17 or later with useCellInfoApi set, every callback here only calls
 * engine.updateFromCellInfo(null). Otherwise cell-location events fill area and cell ids, and
 * service-state events fill MCC and MNC, each followed by engine.updateCell on the changed record;
 * the base handler runs last in both cases.
 */
package com.pririria.engine;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

class CellStateListener extends PhoneStateListener {
  final HxCellEngine engine;

  CellStateListener(HxCellEngine engine) {
    super();
    this.engine = engine;
  }

  public void onCellLocationChanged(CellLocation celllocation) {
    if (Build.VERSION.SDK_INT >= 17 && engine.useCellInfoApi) {
      engine.updateFromCellInfo(null);
    } else {
      if (celllocation instanceof GsmCellLocation) {
        GsmCellLocation gsmcelllocation = (GsmCellLocation)celllocation;
        int lac = gsmcelllocation.getLac();
        int cid = gsmcelllocation.getCid();
        // -1 marks an unknown value and keeps the previous one; other values are cut to their low
        // 16 bits, e.g. cid 0x1A2B3C is stored as 0x2B3C.
        if (lac != -1)
          engine.gsmCell.setLac(0xffff & lac);
        if (cid != -1)
          engine.gsmCell.setCellID(0xffff & cid);
        engine.updateCell(engine.gsmCell);
      } else if (celllocation instanceof CdmaCellLocation) {
        CdmaCellLocation cdmacelllocation = (CdmaCellLocation)celllocation;
        // The CDMA network id and base station id fill the lac and cell id slots of cdmaCell.
        engine.cdmaCell.setLac(cdmacelllocation.getNetworkId());
        engine.cdmaCell.setCellID(cdmacelllocation.getBaseStationId());
        engine.cdmaCell.setSid(cdmacelllocation.getSystemId());
        engine.cdmaCell.setLat(cdmacelllocation.getBaseStationLatitude());
        engine.cdmaCell.setLon(cdmacelllocation.getBaseStationLongitude());
        engine.updateCell(engine.cdmaCell);
      }
    }
    super.onCellLocationChanged(celllocation);
  }

  public void onServiceStateChanged(ServiceState servicestate) {
    if (Build.VERSION.SDK_INT >= 17 && engine.useCellInfoApi) {
      engine.updateFromCellInfo(null);
    } else {
      String operator;
      try {
        operator = servicestate.getOperatorNumeric();
        // The operator code splits after the third digit: "46692" gives MCC 466 and MNC 92. A null
        // or short code throws before any setter runs, so neither record changes.
        int mcc = Integer.parseInt(operator.substring(0, 3));
        int mnc = Integer.parseInt(operator.substring(3));
        engine.gsmCell.setMcc(mcc);
        engine.cdmaCell.setMcc(mcc);
        engine.gsmCell.setMnc(mnc);
        engine.cdmaCell.setMnc(mnc);
        engine.updateCell(engine.gsmCell);
        engine.updateCell(engine.cdmaCell);
      } catch (Exception exception) {
      }
    }
    super.onServiceStateChanged(servicestate);
  }
}
