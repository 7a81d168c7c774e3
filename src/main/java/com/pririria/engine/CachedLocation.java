package com.pririria.engine;

/**
 * 快取定位結果。
 *
 * <p>以 {@code primary}、{@code secondary}、{@code tertiary} 三個整數描述一個位置結果，
 * {@code hashCode()} 由三者組成。同一次雲端查詢的多個 WiFi MAC 位址共享一個
 * {@code CachedLocation} 實例（未覆寫 {@code equals}，故為參考相等）。
 *
 * <p><b>快取策略</b>：
 * {@link HxWifiEngine#macLocations} 以 {@code MAC→CachedLocation} 映射，
 * 掃描結果中若有 ≥2 個項目指向同一個 {@code CachedLocation} 實例，即可直接聚類定位，
 * 不需再向雲端查詢。
 *
 * <p>有效期為 {@link #CACHE_TIME}（45 分鐘）；逾期後由 {@link LocationClusterTask} 清除。
 *
 * <p>此為包內私有類別，不對外公開。
 */
class CachedLocation {
    /**
     * 45 × 60 × 1000 = 2,700,000 ms.
     */
    static final long CACHE_TIME = 2700000;
    final HxWifiEngine engine;
    long timestamp;
    int primary,secondary,tertiary;

    CachedLocation(HxWifiEngine engine) {
        this.engine = engine;
    }

    /**
     * The comparison is strict, so an entry exactly CACHE_TIME old is still valid. A timestamp
     * left at 0 always reads as expired.
     */
    boolean isExpired() {
        return (System.currentTimeMillis() - timestamp) > CACHE_TIME;
    }

    @Override
    public int hashCode() {
        // Equal triples give equal hash codes, but equals is not overridden, so map lookups match
        // only the same instance.
        return String.format("%d,%d,%d",primary,secondary,tertiary).hashCode();
    }
}
