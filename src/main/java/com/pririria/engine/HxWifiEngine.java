/*
 * Keeps one process-wide WiFi scanner tied weakly to the application context. Listeners register
 * for scan results with a period (-1 meaning no repeat) or for location-area changes; each
 * registration or removal recomputes the shared interval. The first registration registers a
 * receiver for SCAN_RESULTS_AVAILABLE_ACTION and scans, scanTask is posted on handler when a
 * periodic listener exists, and scanning stops once both listener sets are empty. buildScanResults
 * turns the platform scan list into Wifiinfo records and keeps the first, which getAMac and
 * getAWifiinfo return.
 */
package com.pririria.engine;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HxWifiEngine {
  private static HxWifiEngine instance;
  private String firstBssid;
  private Wifiinfo firstInfo;
  private WifiManager wifiManager = null;
  /**
   * Maps each OnWifiChangeListener to its Integer period in ms; registering the same listener
   * again replaces its period.
   */
  HashMap wifiListeners = new HashMap();
  HashSet lacListeners = new HashSet();
  Wifiinfo[] cachedResults;
  /**
   * Set and cleared only inside the synchronized start and stop methods; getAMac and getAWifiinfo
   * read it without locking.
   */
  volatile boolean scanning = false;
  long lastScanTime = 0;
  /**
   * Rewritten by recomputeInterval; never below 8000 ms.
   */
  int scanIntervalMs = 1000 * 2 * 60;

  /**
   * Created with no looper argument, so repeats run on the looper of the thread that builds the
   * engine.
   */
  Handler handler = new Handler();
  boolean canScan = false;
  private CachedLocation lastLac;
  boolean hasPeriodicScan = false;
  HashMap macLocations = new HashMap();
  ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  Runnable scanTask = new ScanRepeater(this);
  private BroadcastReceiver scanReceiver = new ScanResultReceiver(this);
  final Runnable clusterTask = new LocationClusterTask(this);
  WeakReference contextRef;

  /**
   * Only the application context is kept, weakly; canScan is decided once here, so a permission
   * granted later does not enable scan().
   */
  private HxWifiEngine(Context context) {
    contextRef = new WeakReference(context.getApplicationContext());
    canScan = HxWifiEngine.hasPermission(context,
        Manifest.permission.CHANGE_WIFI_STATE);
    wifiManager = (WifiManager)context
        .getSystemService(Context.WIFI_SERVICE);
  }

  final synchronized void notifyLacChanged(final CachedLocation loc) {
    // The first call always notifies; later ones notify only when the hash code differs from the
    // last stored location.
    if ((lastLac == null) || (lastLac.hashCode() != loc.hashCode())) {
      lastLac = loc;
      for (WifiLacListener listener : (HashSet<WifiLacListener>) lacListeners) {
        listener.onWifiLacChanged(loc.primary, loc.secondary, loc.tertiary);
      }
    }
  }

  private static boolean
      hasPermission(Context context, String permissionName) {
    if (context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED)
      return true;
    else
      return false;
  }

  /**
   * Returns null when the platform has no scan list. serv marks the entry whose lowercased BSSID
   * equals the connected BSSID. firstBssid and firstInfo take the first entry in the list.
   */
  final Wifiinfo[] buildScanResults() {
    boolean firstTaken = false;
    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
    List list = wifiManager.getScanResults();
    Wifiinfo[] results;
    if (list == null) {
      results = null;
    } else {
      ListIterator listiterator = list.listIterator();
      results = new Wifiinfo[list.size()];
      int i = 0;
      for (; listiterator.hasNext(); i++) {
        ScanResult scanresult = (ScanResult)listiterator.next();
        Wifiinfo info = new Wifiinfo();
        info.setName(scanresult.SSID);
        // The mac is lowercased before the comparison with the connected BSSID.
        info.setMac(scanresult.BSSID.toLowerCase());
        info.setRssi(scanresult.level);
        if (info.getMac().equals(connectionInfo.getBSSID()))
          info.setServ(1);
        else
          info.setServ(0);
        results[i] = info;
        // firstBssid keeps the BSSID as reported while firstInfo holds the lowercased mac; an
        // empty or null list leaves both at earlier values.
        if (!firstTaken) {
          firstBssid = scanresult.BSSID;
          firstInfo = info;
          firstTaken = true;
        }
      }

    }
    return results;
  }

  private void recomputeInterval() {
    int interval = Integer.MAX_VALUE;
    boolean periodic = false;
    int period;
    for (Iterator iterator = wifiListeners.values().iterator(); iterator
        .hasNext();) {
      period = ((Integer)iterator.next()).intValue();
      // -1 marks a listener that wants no repeat, so it does not lower the interval.
      if (period != -1) {
        interval = Math.min(interval, period);
        periodic = true;
      }
    }

    // With no periodic scan-result listener but at least one area listener, scans repeat every 2
    // minutes.
    if (!periodic && lacListeners.size() != 0) {
      interval = 1000 * 60 * 2;
      periodic = true;
    }
    hasPeriodicScan = periodic;
    // Floor of 8000 ms: periods {-1, 5000, 30000} give 5000, raised to 8000; with no listeners the
    // value stays Integer.MAX_VALUE and hasPeriodicScan is false.
    interval = interval >= 8000 ? interval : 8000;
    scanIntervalMs = interval;
  }

  /**
   * Registers the receiver once per start, runs one scan at once, and schedules repeats only when
   * a periodic listener exists; while already scanning, it (re)schedules the repeat at the current
   * interval.
   */
  private synchronized void startScanning() {
    if (!scanning) {
      Context context = (Context)contextRef.get();
      if (context != null) {
        scanning = true;
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, intentfilter);
        scan();
        if (hasPeriodicScan)
          handler.postDelayed(scanTask, scanIntervalMs);
      }
    } else if (hasPeriodicScan) {
      // A periodic listener may come after one with period -1, whose start posted no repeat.
      handler.removeCallbacks(scanTask);
      handler.postDelayed(scanTask, scanIntervalMs);
    }
  }

  private synchronized void stopScanning() {
    if (scanning) {
      scanning = false;
      handler.removeCallbacks(scanTask);
      Context context = (Context)contextRef.get();
      if (context == null) {
        // With the context gone there is nothing to unregister from, so the singleton is dropped
        // and the next getInstance builds a fresh one.
        instance = null;
      } else {
        context.unregisterReceiver(scanReceiver);
      }
    }
  }

  public static HxWifiEngine getInstance(Context context) {
    // A cleared context reference also forces a new instance.
    if ((instance == null) || (instance.contextRef.get() == null)) {
      instance = new HxWifiEngine(context.getApplicationContext());
    }
    return instance;
  }

  public String getAMac() {
    // Outside a scanning session a scan is started and the current platform list is read right
    // away; startScan returns without waiting, so the list may predate this scan.
    if (!scanning) {
      scan();
      buildScanResults();
    }
    return firstBssid;
  }

  public Wifiinfo getAWifiinfo() {
    if (!scanning) {
      scan();
      buildScanResults();
    }
    return firstInfo;
  }

  public Wifiinfo[] getResult() {
    // Results more than 15 s past lastScanTime are dropped, e.g. 16000 ms later this returns null.
    if ((cachedResults != null)
        && (System.currentTimeMillis() - lastScanTime) > 15 * 1000) {
      cachedResults = null;
    }
    return cachedResults;
  }

  public boolean getWifiEnable() {
    return wifiManager.isWifiEnabled();
  }

  public synchronized void registerLacListener(WifiLacListener listener) {
    lacListeners.add(listener);
    recomputeInterval();
    startScanning();
  }

  public synchronized void registerListener(OnWifiChangeListener listener,
      int period) {
    wifiListeners.put(listener, period);
    recomputeInterval();
    startScanning();
  }

  public synchronized void removeLacListener(WifiLacListener listener) {
    lacListeners.remove(listener);
    recomputeInterval();
    // Scanning stops only when both listener sets are empty.
    if (lacListeners.size() == 0 && wifiListeners.size() == 0) {
      stopScanning();
    }
  }

  public synchronized void removeListener(OnWifiChangeListener listener) {
    wifiListeners.remove(listener);
    recomputeInterval();
    if (wifiListeners.size() == 0 && lacListeners.size() == 0) {
      stopScanning();
    }
  }

  public void scan() {
    // Without CHANGE_WIFI_STATE at construction time this does nothing.
    if (canScan) {
      wifiManager.startScan();
    }
  }
}
