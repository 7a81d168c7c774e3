/*
 * Tracks the device's serving cell and passes changes to listeners. getInstance keeps one engine
 * bound to the application context and builds a new one once that context has been collected.
 * Registering a listener calls startListening, which, while listening is false, runs a
 * CellListenerStarter and starts a daemon CellRefreshThread whose refresh re-reads the cells for
 * as long as listening stays true. Cell info lists are written into two shared records: gsmCell
 * for GSM, WCDMA and LTE, and cdmaCell for CDMA. Below API 17, or when no list was available at
 * construction, the operator and cell location are used instead. updateCell passes a record on
 * only when it is valid and differs from the last one notified.
 */
package com.pririria.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One engine per application. It follows the serving cell through TelephonyManager while any
 * listener is registered: registerListener gets cell changes (serving and neighbouring cells),
 * registerRssiListener gets the serving cell's changes, its signal included.
 */
public final class HxCellEngine {
  /**
   * The single engine; getInstance replaces it when the context it holds has been collected.
   */
  private static HxCellEngine instance;
  TelephonyManager telephonyManager;
  PhoneStateListener phoneStateListener;
  private PhoneStateListener signalListener;
  /**
   * Cleared by removeListener once no listener of either kind remains; startListening acts only
   * while it is false, and refresh reschedules only while it is true.
   */
  boolean listening = false;
  boolean listenCellLocation;
  boolean useCellInfoApi;
  /**
   * Weak, so the engine does not keep the context alive; a cleared reference makes getInstance
   * build a fresh engine.
   */
  WeakReference contextRef;
  /**
   * Filled in place by fill and the operator lookup, so every cell listener receives this same
   * object, not a copy.
   */
  Cellinfo gsmCell = new Cellinfo();
  Cellinfo cdmaCell = new Cellinfo();
  /**
   * A clone of the last cell notified, so that later in-place updates of gsmCell or cdmaCell do
   * not also change the value they are compared against.
   */
  private Cellinfo lastCell;
  private CellRefreshThread refreshThread;
  /**
   * Copy-on-write, so the notify loops can iterate while listeners are added or removed on other
   * threads; adding a listener twice keeps one entry.
   */
  private CopyOnWriteArraySet<OnCellinfoChangeListener> cellListeners =
      new CopyOnWriteArraySet<OnCellinfoChangeListener>();
  private CopyOnWriteArraySet<OnCellinfoChangeListener> rssiListeners =
      new CopyOnWriteArraySet<OnCellinfoChangeListener>();

  private HxCellEngine(Context context) {
    contextRef = new WeakReference(context);
    telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    // Checked once: a device that returns a null list here stays on the cell location path for the
    // life of this engine.
    useCellInfoApi = Build.VERSION.SDK_INT >= 17 && telephonyManager.getAllCellInfo() != null;
    listenCellLocation = context.checkCallingOrSelfPermission(
        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // initCellinfo's fallback path casts this listener to CellStateListener, so the API 17 and 18
    // listeners are expected to be used only together with useCellInfoApi.
    if (Build.VERSION.SDK_INT >= 18)
      phoneStateListener = new CellInfoListener18(this);
    else if (Build.VERSION.SDK_INT >= 17)
      phoneStateListener = new CellInfoListener17(this);
    else
      phoneStateListener = new CellStateListener(this);
    // Kept apart from the cell listener and subscribed only while rssiListeners is non-empty.
    signalListener = new SignalStrengthListener(this);
  }

  public static synchronized HxCellEngine getInstance(Context context) {
    if ((instance == null) || (instance.contextRef.get() == null)) {
      instance = new HxCellEngine(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * The serving cell if it is valid (GSM, WCDMA or LTE first, then CDMA), else null.
   */
  public Cellinfo getVaildCellifo() {
    // GSM, WCDMA and LTE take precedence, so when both records are valid, the CDMA one is never
    // returned.
    if (gsmCell.isValid())
      return gsmCell;
    if (cdmaCell.isValid())
      return cdmaCell;
    return null;
  }

  public int getMcc() {
    Cellinfo cell = getVaildCellifo();
    // -1 when no cell is valid, the same marker Cellinfo uses for an unknown value.
    return cell == null ? -1 : cell.getMcc();
  }

  public int getMnc() {
    Cellinfo cell = getVaildCellifo();
    return cell == null ? -1 : cell.getMnc();
  }

  /**
   * Reads the current cell: from the cell info list, or from the operator and cell location.
   */
  public void initCellinfo() {
    if (Build.VERSION.SDK_INT >= 17 && useCellInfoApi) {
      updateFromCellInfo(null);
    } else {
      // Both records get the operator, so whichever kind of cell location arrives already carries
      // MCC and MNC.
      setOperator(gsmCell);
      setOperator(cdmaCell);
      ((CellStateListener)phoneStateListener).onCellLocationChanged(telephonyManager.getCellLocation());
    }
  }

  private void setOperator(Cellinfo cell) {
    String s = telephonyManager.getNetworkOperator();
    // The first three digits are the MCC and the rest the MNC, so "46692" gives 466 and 92; a
    // string of 3 or fewer characters leaves both unchanged.
    if (s != null && s.length() > 3) {
      cell.setMcc(Integer.parseInt(s.substring(0, 3)));
      cell.setMnc(Integer.parseInt(s.substring(3)));
    }
  }

  public synchronized void registerListener(OnCellinfoChangeListener listener) {
    cellListeners.add(listener);
    startListening();
  }

  public synchronized void registerRssiListener(OnCellinfoChangeListener listener) {
    // The signal subscription is made before the add, so isEmpty here means this is the first RSSI
    // listener.
    if (rssiListeners.isEmpty())
      telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    rssiListeners.add(listener);
    startListening();
  }

  public synchronized void removeListener(OnCellinfoChangeListener listener) {
    cellListeners.remove(listener);
    // The signal subscription is dropped only if this listener was an RSSI listener and was the
    // last one.
    if (rssiListeners.remove(listener) && rssiListeners.isEmpty())
      telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
    if (listening && cellListeners.isEmpty() && rssiListeners.isEmpty()) {
      listening = false;
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
  }

  private void startListening() {
    if (!listening) {
      // run, not start: the starter executes synchronously on the caller's thread, still under the
      // engine's lock.
      new CellListenerStarter(this).run();
      // Null when no refresh is pending, because refresh clears it before it decides whether to
      // restart.
      if (refreshThread == null)
        startRefresh();
    }
  }

  private synchronized void startRefresh() {
    refreshThread = new CellRefreshThread(this);
    refreshThread.setDaemon(true);
    refreshThread.start();
  }

  /**
   * Every minute while listening, the cell is read again.
   */
  void refresh() {
    // Cleared first, so that a later startListening can start a new thread if listening stops here
    // and resumes afterwards.
    refreshThread = null;
    if (listening) {
      initCellinfo();
      startRefresh();
    }
  }

  /**
   * Null reads the current list from TelephonyManager.
   */
  void updateFromCellInfo(List list) {
    if (list == null)
      list = telephonyManager.getAllCellInfo();
    // The WCDMA pass does not notify about the serving cell; handleCellInfo's updateCell calls
    // after it cover both passes.
    if (Build.VERSION.SDK_INT >= 18)
      handleCellInfoV18(list);
    handleCellInfo(list);
  }

  /**
   * WCDMA cells (API 18).
   */
  void handleCellInfoV18(List list) {
    if (list == null)
      return;
    for (Object o : list) {
      if (o instanceof CellInfoWcdma) {
        CellIdentityWcdma id = ((CellInfoWcdma)o).getCellIdentity();
        fill((CellInfo)o, gsmCell, id.getMcc(), id.getMnc(), id.getLac(), id.getCid(),
            ((CellInfoWcdma)o).getCellSignalStrength().getDbm());
      }
    }
  }

  /**
   * GSM, LTE and CDMA cells, then the serving cells are updated.
   */
  void handleCellInfo(List list) {
    if (list == null)
      return;
    for (Object o : list) {
      if (o instanceof CellInfoGsm) {
        CellIdentityGsm id = ((CellInfoGsm)o).getCellIdentity();
        fill((CellInfo)o, gsmCell, id.getMcc(), id.getMnc(), id.getLac(), id.getCid(),
            ((CellInfoGsm)o).getCellSignalStrength().getDbm());
      } else if (o instanceof CellInfoLte) {
        CellIdentityLte id = ((CellInfoLte)o).getCellIdentity();
        // The LTE TAC and CI go into the LAC and cell id slots, so isValid and getIV apply
        // unchanged; getIV keeps the low 16 bits of the TAC and the low 28 bits of the CI.
        fill((CellInfo)o, gsmCell, id.getMcc(), id.getMnc(), id.getTac(), id.getCi(),
            ((CellInfoLte)o).getCellSignalStrength().getDbm());
      } else if (o instanceof CellInfoCdma && ((CellInfo)o).isRegistered()) {
        CellInfoCdma cdma = (CellInfoCdma)o;
        // Only the registered CDMA cell is used; unlike GSM, neighbouring CDMA cells are not
        // forwarded. The MCC and MNC come from the operator string.
        setOperator(cdmaCell);
        cdmaCell.setLac(cdma.getCellIdentity().getNetworkId());
        cdmaCell.setCellID(cdma.getCellIdentity().getBasestationId());
        cdmaCell.setSid(cdma.getCellIdentity().getSystemId());
        cdmaCell.setLat(cdma.getCellIdentity().getLatitude());
        cdmaCell.setLon(cdma.getCellIdentity().getLongitude());
        cdmaCell.setRssi(cdma.getCellSignalStrength().getDbm());
      }
    }
    // Both records are checked even when the list held nothing of their kind; an unchanged record
    // is then stopped by changed.
    updateCell(gsmCell);
    updateCell(cdmaCell);
  }

  /**
   * The registered cell goes into serving; a neighbouring one is handed to the cell listeners as
   * it is.
   */
  private void fill(CellInfo info, Cellinfo serving, int mcc, int mnc, int lac, int cid, int dbm) {
    // A neighbouring cell gets a new object, so the serving record is not overwritten. It bypasses
    // updateCell, so each neighbour in every list goes to the cell listeners each time and never
    // to the RSSI listeners.
    Cellinfo cell = info.isRegistered() ? serving : new Cellinfo();
    cell.setMcc(mcc);
    cell.setMnc(mnc);
    cell.setLac(lac);
    cell.setCellID(cid);
    cell.setRssi(dbm);
    if (!info.isRegistered()) {
      cell.setNeighbroing(true);
      notifyCellinfoChanged(cell);
    }
  }

  /**
   * Listeners are told when a valid cell differs from the last one told, or its RSSI does.
   */
  void updateCell(Cellinfo cell) {
    if (cell.isValid() && changed(cell)) {
      notifyCellinfoChanged(cell);
      notifySignalChanged(cell);
    }
  }

  /**
   * One lastCell serves both records, so when GSM and CDMA are both valid, each pass notifies
   * both. A cell 466/92/11200/31001 still at -85 returns false; at -87 it returns true and is
   * stored.
   */
  private synchronized boolean changed(Cellinfo cell) {
    if (lastCell != null && lastCell.equals(cell) && lastCell.getRssi() == cell.getRssi())
      return false;
    lastCell = cell.clone();
    return true;
  }

  void notifyCellinfoChanged(Cellinfo cell) {
    // Listeners run synchronously on whichever thread delivered the cell update.
    for (OnCellinfoChangeListener listener : cellListeners)
      listener.onCellinfoChange(cell);
  }

  void notifySignalChanged(Cellinfo cell) {
    for (OnCellinfoChangeListener listener : rssiListeners)
      listener.onCellinfoChange(cell);
  }
}
