package com.pririria.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * WiFi 掃描結果廣播接收器。
 *
 * <p>監聽 {@code android.net.wifi.SCAN_RESULTS} action，收到事件時：
 * <ol>
 *   <li>若 {@code scanning}、{@code canScan} 與 {@code hasPeriodicScan} 皆為 true，
 *       移除並重新排程 {@code scanTask}，延遲 {@code scanIntervalMs} ms 後再掃一次。</li>
 *   <li>呼叫 {@code buildScanResults()} 取得最新 {@link Wifiinfo} 陣列，更新 {@code cachedResults}，
 *       並記錄 {@code lastScanTime}。</li>
 *   <li>依序通知所有 {@link OnWifiChangeListener}。</li>
 *   <li>若 {@code lacListeners} 不為空，即提交 {@code clusterTask} 到排程器立即執行。</li>
 * </ol>
 *
 * <p>此為包內私有類別，不對外公開。
 */
class ScanResultReceiver extends BroadcastReceiver {
    final HxWifiEngine engine;

    ScanResultReceiver(HxWifiEngine engine) { this.engine = engine; }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            // Removing before posting stops a result that arrives while scanTask is queued from
            // leaving two pending posts. Without this, scans would run at twice the interval.
            if (engine.scanning == true && engine.canScan == true && engine.hasPeriodicScan) {
                engine.handler.removeCallbacks(engine.scanTask);
                engine.handler.postDelayed(engine.scanTask,engine.scanIntervalMs);
            }

            // cachedResults is replaced before any listener runs. Every listener and the later
            // clusterTask therefore see the same fresh array.
            engine.cachedResults = engine.buildScanResults();
            engine.lastScanTime = System.currentTimeMillis();
            Iterator<OnWifiChangeListener> iterator = engine.wifiListeners.keySet().iterator();
            while (iterator.hasNext())
                iterator.next().onWifiInfoChange(engine.cachedResults);

            // With no LAC listeners, results are cached and reported to WiFi listeners, but no
            // location lookup starts.
            if (engine.lacListeners.size() != 0) {
                engine.scheduler.schedule(engine.clusterTask, 0, TimeUnit.SECONDS);
            }
        }
    }
}
