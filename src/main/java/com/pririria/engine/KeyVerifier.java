/*
 * Checks the host app's key against the server and records each success in SharedPreferences, so
 * verifyKey only makes a network request when no success is recorded in the last seven days.
 * verifyKey calls run() on a new verifier and then reads resultCode, which the onError and
 * onResponse callbacks set.
 */
package com.pririria.engine;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 金鑰有效性驗證器。
 *
 * <p>向伺服器的 {@code query/k} 端點送出包含 API 金鑰與套件名稱的 JSON 字串，
 * 驗證宿主 App 的金鑰是否有效。
 *
 * <p><b>快取機制</b>：使用 {@code SharedPreferences}（{@code pririria_v}）儲存上次驗證成功的
 * 時間戳，以請求內容加套件名稱為鍵，快取期為 7 天。快取命中則直接回傳 0 而不重新查詢網路。
 *
 * <p>此類別不對外公開，僅包內使用。
 */
class KeyVerifier extends ServerRequest {
    /**
     * Stays -1000 if neither callback fires.
     */
    private int resultCode = -1000;

    public KeyVerifier(Context context, String url) {
        super(context,url,"query/k");

        String content = buildPayload(context);
        setRequestBody(content);
    }

    /**
     * 檢查金鑰是否有效。
     * 結果會快取 7 天，在此期間不重複送出網路請求。
     *
     * @param context 用於取得金鑰與套件名稱
     * @param url     伺服器位址
     * @return 0 = 有效或仍在快取期內，-105 = 未設定金鑰，
     *         其他值為請求失敗時的錯誤碼（未收到任何結果時為 -1000）
     */
    public static int verifyKey(Context context, String url) {
        // The cache key is the JSON payload plus the package name, so a different key value gives
        // a different entry and misses the cache.
        String content = buildPayload(context) + context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences("pririria_v", Context.MODE_PRIVATE);
        long ts = prefs.getLong(content, 0L);
        long diff = System.currentTimeMillis() - ts;
        // 604800000 ms is 7 days; a missing entry reads as 0, so diff equals the current time and
        // the check misses.
        if (diff < 604800000L) {
            // 快取命中，直接通過
        } else {
            // On a miss with no key set, -105 is returned without sending any request.
            String key = EngineKeys.getKey(context);
            if (key == null) {
                return -105;
            }
            KeyVerifier verifier = new KeyVerifier(context, url);
            verifier.run();
            int code = verifier.getResultCode();
            if (code == 0) {
                // 驗證通過，更新時間戳
                prefs.edit().putLong(content, System.currentTimeMillis()).commit();
            }
            return code;
        }
        return 0;
    }

    static String buildPayload(Context context) {
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("key", EngineKeys.getKey(context));
            jobject.put("class",context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobject.toString();
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    protected void onError(int responseCode) {
        resultCode = responseCode;
    }

    @Override
    protected void onResponse(JSONObject object) {
        // Any response body counts as success; its contents are not read.
        this.resultCode = 0;
    }
}
