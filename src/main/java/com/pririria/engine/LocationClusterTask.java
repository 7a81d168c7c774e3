package com.pririria.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * WiFi 聚類定位任務。
 *
 * <p>整體流程：
 * <ol>
 *   <li><b>過期清除</b>：遍歷 {@code macLocations}，移除 {@link CachedLocation#isExpired()} 的條目。</li>
 *   <li><b>本地聚類</b>：以 {@code cachedResults} 中各項的快取命中計數為投票基礎，
 *       找票數最多（{@code max}）的 {@link CachedLocation}。</li>
 *   <li><b>快取命中</b>（{@code max > 1}）：有 ≥2 個項目已快取於同一位置，
 *       直接呼叫 {@link HxWifiEngine#notifyLacChanged} 通知，不需查雲端。</li>
 *   <li><b>快取未命中</b>（{@code max < 2} 且項目數 > 2）：
 *       呼叫 {@link ClusterLocationQuery} 向雲端服務查詢定位，
 *       查完後快取回傳的 {@link CachedLocation} 並再次通知。</li>
 *   <li>其餘情況（項目數 ≤ 2）不查詢雲端。</li>
 * </ol>
 *
 * <p>此為包內私有類別，不對外公開。
 */
class LocationClusterTask implements Runnable {
    final HxWifiEngine engine;

    LocationClusterTask(HxWifiEngine engine) { this.engine = engine; }

    @Override
    public void run() {
        // Expired entries are dropped first so a stale location cannot win the vote below.
        Iterator iterator = engine.macLocations.entrySet().iterator();
        while (iterator.hasNext()) {
            if (((CachedLocation) ((Map.Entry) iterator.next()).getValue()).isExpired())
                iterator.remove();
        }

        Wifiinfo[] macs = engine.cachedResults;
        HashMap<CachedLocation, Integer> countMap = new HashMap<>();
        CachedLocation chosen = null;
        int max = 0;
        // Each cached hit votes for its CachedLocation, and the first location to reach the
        // highest count wins. Example: hits A, B, B, A give B=2 before A=2, so B is chosen.
        for (Wifiinfo macTag : macs) {
            CachedLocation lac = (CachedLocation) engine.macLocations.get(macTag.getMac());
            if (lac == null)
                continue;

            Integer count = countMap.get(lac);
            if (count == null)
                count = 0;
            count += 1;

            if (count > max) {
                max = count;
                chosen = lac;
            }

            countMap.put(lac,count);
        }

        // Two or more hits on one location are enough to report it without a server query.
        if (max > 1) {
            engine.notifyLacChanged(chosen);
        } else if (max < 2 && macs.length > 2) {
            // If contextRef has been cleared, the query is skipped for this run.
            Context context = (Context) engine.contextRef.get();
            if (context != null) {
                new ClusterLocationQuery(this,context,engine.cachedResults,macs).run();
            }
        }
    }
}
