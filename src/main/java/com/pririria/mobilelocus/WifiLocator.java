/*
 * Turns Wi-Fi scan results into locations. A scanned MAC that is missing from wifiCache or older
 * than 30 minutes triggers a server query on a one-thread scheduler. A fresh, valid entry that
 * passes its RSSI check becomes an aggregator sample, and rescanTask is posted one second after
 * each batch. A location arriving within 10 s of the last publication is held as pendingLocation
 * behind expireTask. Listening starts with the first listener, which also attaches to CellLocator
 * and begins a 15-minute cache cleanup.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxLocation;
import com.pririria.engine.HxWifiEngine;
import com.pririria.engine.OnWifiChangeListener;
import com.pririria.engine.Wifiinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Processes WiFi scanning results to generate location estimations
 */
class WifiLocator implements OnWifiChangeListener, Runnable {
    private HxWifiEngine engine;
    private Context context;
    private CellLocator cellLocator;
    /**
     * Created anew by each startListening and shut down by stopListening.
     */
    private ScheduledExecutorService periodicScheduler;

    private MobileLocation lastLocation = null;
    MobileLocation pendingLocation = null;
    /**
     * Time of the last publication; starting at 0 lets the first location be published at once.
     */
    private long lastLocationTime = 0;
    private int failureCount = 0;

    /**
     * Maps each MAC to its WifiEntry; entries older than 30 minutes are re-queried by needsLookup
     * and removed by expireOldEntries.
     */
    HashMap wifiCache = new HashMap();
    /**
     * MACs with a query already queued, so repeated scans of one MAC queue no second query.
     */
    HashMap pendingScans = new HashMap();
    private volatile boolean listening = false;
    private List listeners = new ArrayList();
    /**
     * Runs QueryRequest objects one at a time.
     */
    private ScheduledExecutorService scanScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Sent with each query; -1 until startListening reads a valid cell.
     */
    private int mcc = -1;
    private int mnc = -1;

    Handler handler=new Handler();
    LocationAggregator aggregator = new LocationAggregator();
	private HxLocationListener cellListener = new LocationHandler(this);
    Runnable rescanTask = new LastLocationTask(this);
    private Runnable expireTask = new StaticRefreshTask(this);

    public WifiLocator(Context context) {
        this.context = context;
        this.engine = HxWifiEngine.getInstance(context);
        this.cellLocator = CellLocator.getInstance(this.context);
    }

    /**
     * Returns null for an unknown MAC, for an entry with level -1, or for an RSSI that fails the
     * entry's check. Otherwise it returns the entry's position with type 512, 256 or 2048 for
     * level 2, 3 or any other. The RSSI check applies only at level 3 with a valid range and a
     * non-zero cluster: cluster 1 needs rssi at most max, cluster 3 at least min, and any other
     * cluster within the range.
     */
    final MobileLocation locateByMac(String mac, int scannedRssi) {
        WifiEntry wifi = (WifiEntry) wifiCache.get(mac);
        if (wifi == null) {
            return null;
        }
        if (!wifi.isValid()) {
            return null;
        }
        if (!wifi.matchesRssi(scannedRssi)) {
            return null;
        }
        try {
            return new MobileLocation(wifi.latitude, wifi.longitude,
                wifi.accuracy, 0, wifi.getLocationType());
        } catch (Exception e) {
            Log.e("err", String.format("mac:%s, loc:%f, %f, acc:%d, clu:%d",
                wifi.mac, wifi.latitude, wifi.longitude, wifi.accuracy, wifi.cluster));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Without a connected network, nothing happens if a network is available but not connected;
     * otherwise only the rescan timer restarts. With a connected network, a MAC already in
     * pendingScans is skipped. Any other MAC is marked pending, and a query with its RSSI and the
     * stored mcc and mnc is queued.
     */
    private synchronized void handleWifiInfo(Wifiinfo wifi) {
        if (!isNetworkAvailable()) {
            if (isNetworkReachable()) {
                return;
            }
            processScanResults(null);
        } else {
            if (pendingScans.get(wifi.getMac()) != null) {
                return;
            }
            pendingScans.put(wifi.getMac(), wifi);
            QueryRequest request =  new QueryRequest(context,
                new WifiCallback(this, wifi), wifi.getMac(), wifi.getRssi(), mcc, mnc);
            scanScheduler.schedule(request, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Keeps only the newest held location and restarts the 10 s expireTask timer, so each call
     * pushes that timer back.
     */
    private synchronized void setPendingLocation(MobileLocation location) {
        pendingLocation = location;
        handler.removeCallbacks(expireTask);
        handler.postDelayed(expireTask, 10000);
    }

    // Let the helper tasks reach the private publishing and scan handling methods
    static void deliverLocation(WifiLocator locator, MobileLocation location) {
        locator.publishLocation(location);
    }

    static void deliverScanResults(WifiLocator locator, Wifiinfo[] wifiInfos) {
        locator.processScanResults(wifiInfos);
    }

    /**
     * needsLookup queues queries for MACs it rejects. Every call, including one with null, cancels
     * the earlier rescanTask post and reposts it 1000 ms later.
     */
    private synchronized void processScanResults(Wifiinfo[] wifiInfos) {
        if (wifiInfos != null) {
            for (Wifiinfo wifi : wifiInfos) {
                if (!needsLookup(wifi)) {
                    continue;
                }
                MobileLocation loc = locateByMac(wifi.getMac(), wifi.getRssi());
                if (loc != null) {
                    aggregator.addSample(loc);
                }
            }
        }
        handler.removeCallbacks(rescanTask);
        handler.postDelayed(rescanTask, 1000);
    }

    /**
     * Applies the same change test as CellLocator, dropping two nulls or mutually equal locations.
     * Example: after a publication at 0 s, a new location at 4 s is held with expireTask due at 14
     * s. Another location at 8 s replaces it and moves that deadline to 18 s.
     */
    private synchronized void publishLocation(MobileLocation location) {
        if (((location == null) || (location.equals(lastLocation)))
                && ((lastLocation == null) || (lastLocation.equals(location)))) {
            return;
        }
        if (System.currentTimeMillis() - lastLocationTime < 10000) {
           setPendingLocation(location);
        } else {
            handler.removeCallbacks(expireTask);
            // A null publication resets failureCount.
            if (location == null) {
                failureCount = 0;
            }
            lastLocation = location;
            lastLocationTime = System.currentTimeMillis();
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                HxLocationListener listener = (HxLocationListener) it.next();
                listener.onLocationChanged(location);
            }
        }
    }

    /**
     * Gets whether a fresh cached entry exists for the MAC, requesting a lookup otherwise
     * @param wifi The Wifiinfo object
     * @return Whether the cached entry can be used
     */
    private boolean needsLookup(Wifiinfo wifi) {
        WifiEntry cached = (WifiEntry) wifiCache.get(wifi.getMac());
        if (cached == null) {
            handleWifiInfo(wifi);
            return false;
        }
        // An invalid entry gives false without a new query.
        if (!cached.isValid()) {
            return false;
        }
        // An entry older than 1800000 ms (30 minutes) is re-queried unless a query is pending. It
        // gives false meanwhile, so its position is unused until refreshed.
        if ((System.currentTimeMillis() - cached.timestamp) > 1800000) {
            if (pendingScans.get(wifi.getMac()) == null) {
                handleWifiInfo(wifi);
            }
        } else {
            return true;
        }
        return false;
    }

    final boolean isWifiEnabled() {
        return ((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Steps in order: attach to CellLocator, then register with the engine. Next,
     * processScanResults(null) starts the rescan timer, and a fresh cleanup scheduler fires every
     * 900000 ms after an equal first delay. Then mcc and mnc are read from the current valid cell
     * if there is one, and finally a scan is requested.
     */
    private synchronized void startListening() {
        if (!listening) {
            cellLocator.addLocationListener(cellListener);
            listening = true;
            engine.registerListener(this, 30000);
            processScanResults(null);
            periodicScheduler = Executors.newScheduledThreadPool(1);
            periodicScheduler.scheduleAtFixedRate(this, 900000, 900000, TimeUnit.MILLISECONDS);
            Cellinfo cellinfo = cellLocator.getEngine().getVaildCellifo();
            if (cellinfo != null) {
                mcc = cellinfo.getMcc();
                mnc = cellinfo.getMnc();
            }
            requestScan();
        }
    }

    /**
     * The cleanup scheduler is shut down here, and the next startListening creates a new one.
     */
    private synchronized void stopListening() {
        if (listening) {
            cellLocator.removeLocationListener(cellListener);
            listening = false;
            engine.removeListener(this);
            periodicScheduler.shutdown();
        }
    }

    private synchronized void expireOldEntries() {
        Iterator it = wifiCache.values().iterator();
        // Uses the same 30-minute age as needsLookup, with the cutoff taken once for the whole
        // pass.
        long oldTimestamp = System.currentTimeMillis() - 1800000;
        while (it.hasNext()) {
            WifiEntry entry = (WifiEntry) it.next();
            if (oldTimestamp > entry.timestamp) {
                it.remove();
            }
        }
    }

    /**
     * Determines if the network is available for lookups
     * @return Whether an active network is available and connected
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isAvailable() || !activeNetwork.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike isNetworkAvailable, this does not require the network to be connected.
     */
    private boolean isNetworkReachable() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isAvailable()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the aggregator's live sample map.
     */
    HashMap getSamples() {
        return aggregator.getEntries();
    }

    /**
     * Adds a listener for this class
     * @param listener Listener to add
     */
    public synchronized void addLocationListener(HxLocationListener listener) {
        listeners.add(listener);
        startListening();
    }

    HxLocation getLocation() {
        return aggregator.getLastLocation();
    }

    /**
     * Removes an existing listener for this class
     * @param listener Listener to remove
     */
    public synchronized void removeLocationListener(HxLocationListener listener) {
        listeners.remove(listener);
        // Listening stops when the last listener leaves.
        if (listeners.size() == 0) {
            stopListening();
        }
    }

    public void requestScan() {
        engine.scan();
    }

    public HxLocation getCurrentLocation() {
        // Returns the last published location, not the pendingLocation.
        return lastLocation;
    }

    @Override
    public void onWifiInfoChange(Wifiinfo[] wifiInfo) {
        // Engine callback; each scan batch goes straight to processScanResults.
        processScanResults(wifiInfo);
    }

    /**
     * Called every 15 minutes to remove expired entries
     */
    @Override
    public void run() {
        expireOldEntries();
    }
}
