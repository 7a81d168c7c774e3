/*
 * Sends one encoded report with a location hint and logs whether it succeeded. Run asks the cell
 * engine for a valid cell; if one is found, its mcc, mnc, lac and cell id are sent and the Wi-Fi
 * MAC stays null, otherwise only the Wi-Fi engine's MAC is sent. The request runs on the calling
 * thread, and its result is then stored with the report time.
 */
package com.pririria.analytics;

import android.content.Context;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;

class CellReportTask implements Runnable {
    
    public CellReportTask(final AnalyticsTracker tracker, final Context context, final String encodedReport, final long timestamp, final String serverURL) {
        this.tracker = tracker;
        this.url = serverURL;
        this.context = context;
        this.payload = encodedReport;
        this.reportTime = timestamp;
    }
    
    @Override
    public void run() {
        final HxCellEngine engine = HxCellEngine.getInstance(this.context);
        engine.initCellinfo();
        final Cellinfo info = engine.getVaildCellifo();
        String mnc = null;
        String lac = null;
        String cid = null;
        String mcc = null;
        String wifiMac = null;
        if (info != null) {
            mcc = String.valueOf(info.getMcc());
            mnc = String.valueOf(info.getMnc());
            lac = String.valueOf(info.getLac());
            cid = String.valueOf(info.getCellID());
        }
        else {
            final HxWifiEngine wifi = HxWifiEngine.getInstance(this.context);
            wifiMac = wifi.getAMac();
        }
        // A null server URL falls back to a fixed report address.
        if (this.url == null) {
            this.url = "http://q.reports.example/App/sync/report/";
        }
        final ReportRequest request = new ReportRequest(null, this.url, AnalyticsTracker.appKey, AnalyticsTracker.deviceId, this.payload, mcc, mnc, lac, cid, wifiMac);
        request.run();
        // Taking the tracker's uploadLock keeps this database write from overlapping other code
        // that holds the same lock.
        synchronized (this.tracker.uploadLock) {
            final EventDatabase database = new EventDatabase(this.context);
            database.open();
            database.insert(this.reportTime, request.isSucceeded());
            database.close();
        }
    }
    
    final AnalyticsTracker tracker;
    Context context;
    String payload;
    long reportTime;
    String url;
}
