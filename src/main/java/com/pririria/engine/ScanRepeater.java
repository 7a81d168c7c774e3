package com.pririria.engine;

/**
 * 週期掃描計時任務。
 *
 * <p>執行時呼叫 {@code scan()} 觸發一次 WiFi 掃描，然後根據 {@code scanning} 旗標決定是否
 * 在 {@code scanIntervalMs} 後重新排程下一輪。若旗標已被清除，則停止排程。
 *
 * <p>與 {@link ScanResultReceiver} 協作：Receiver 收到 SCAN_RESULTS 後若 {@code scanning}、
 * {@code canScan} 與 {@code hasPeriodicScan} 皆為 true，也會排程下一輪。
 *
 * <p>此為包內私有類別，不對外公開。
 */
class ScanRepeater implements Runnable {
    final HxWifiEngine engine;

    ScanRepeater(HxWifiEngine engine) { this.engine = engine; }

    @Override
    public void run() {
        engine.scan();
        // The service is rescheduled only while scanning is set. Removing first keeps at most one
        // scanTask pending, since the receiver may already have queued one.
        if (engine.scanning) {
            engine.handler.removeCallbacks(engine.scanTask);
            engine.handler.postDelayed(engine.scanTask, engine.scanIntervalMs);
        }
    }
}
