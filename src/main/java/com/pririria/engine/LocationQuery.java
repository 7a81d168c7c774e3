package com.pririria.engine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位查詢請求包裝。
 *
 * <p>繼承自 {@link ServerRequest}，將 WiFi MAC 清單打包為 JSON 字串
 * {@code {"m":["mac1","mac2",...]}}，交由雲端服務查詢目前位置。
 *
 * <p><b>連接逾時</b>：設為 30 秒。
 *
 * <p>回應中的 {@code m}、{@code n}、{@code l} 三個整數交由 {@code onLocation()} 處理；
 * 請求失敗時呼叫 {@code onComplete()}。
 *
 * <p>此為包內私有抽象類別，由 {@link ClusterLocationQuery} 繼承。
 */
abstract class LocationQuery extends ServerRequest {

    public LocationQuery(Context context, Wifiinfo[] macList) {
        super(context,"l.cloudservice.example","tool/m");

        setConnectTimeout(30000);

        JSONObject jobject = new JSONObject();
        // If building the JSON fails, the exception is only printed and no request body is set.
        try {
            JSONArray list = new JSONArray();
            // The "m" array keeps macList order. An empty list sends {"m":[]}.
            for (Wifiinfo macTag : macList)
                list.put(macTag.getMac());

            jobject.put("m",list);
            setRequestBody(jobject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void onLocation(int m, int n, int l);
    abstract void onComplete();

    /**
     * 讀取回應中的 m、n、l 並交由 {@code onLocation()} 處理；欄位缺漏時忽略。
     */
    @Override
    protected void onResponse(JSONObject jobject) {
        // All three fields must be present as ints. If any is missing or not numeric, neither
        // onLocation nor onComplete is called.
        try {
            int m = jobject.getInt("m");
            int n = jobject.getInt("n");
            int l = jobject.getInt("l");

            onLocation(m,n,l);
        } catch (JSONException e) {

        }
    }

    @Override
    protected void onError(int responseCode) {
        onComplete();
    }
}
