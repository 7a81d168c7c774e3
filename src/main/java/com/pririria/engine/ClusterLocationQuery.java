/*
 * Turns a cloud location answer into a shared cache entry: the constructor sends one list of MACs,
 * and onLocation maps a second list onto one new CachedLocation before notifying the engine's
 * listeners.
 */
package com.pririria.engine;

import android.content.Context;

/**
 * 叢集定位查詢：向雲端詢問目前位置（回應欄位 m/n/l）。
 *
 * <p>回應後建立一個新的 {@link CachedLocation}，將所有 {@code macs} 對應至此結果加入
 * {@code macLocations}，並透過 {@link HxWifiEngine#notifyLacChanged} 通知外部監聽器。
 *
 * <p>{@code onComplete()} 為空實作，請求失敗時不做任何處理。
 *
 * <p>此為包內私有類別，不對外公開。
 */
class ClusterLocationQuery extends LocationQuery {
    final LocationClusterTask owner;
    /**
     * These are the MACs that get mapped to the answer, which may differ from the list sent in the
     * request body.
     */
    final Wifiinfo[] macs;

    ClusterLocationQuery(LocationClusterTask owner, Context context, Wifiinfo[] cached, Wifiinfo[] macs) {
        super(context,cached);
        this.owner = owner;
        this.macs = macs;
    }

    @Override
    void onLocation(int m, int n, int l) {
        CachedLocation cLac = new CachedLocation(owner.engine);
        cLac.primary = m;
        cLac.secondary = n;
        cLac.tertiary = l;
        cLac.timestamp = System.currentTimeMillis();

        for (Wifiinfo mac : macs)
            owner.engine.macLocations.put(mac.getMac(),cLac);

        owner.engine.notifyLacChanged(cLac);
    }

    @Override
    void onComplete() {}
}
