package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.engine.ServerRequest;

import org.json.JSONObject;

/**
 * Lookup for one access point, with the scanned level and the serving MCC/MNC. The answer (a/o
 * position, A accuracy, L/H RSSI range, m level, c cluster) goes to the callback as a WifiEntry;
 * a failed request gives null.
 */
class QueryRequest extends ServerRequest {
  private final WifiCallback callback;
  private final String mac;

  QueryRequest(Context context, WifiCallback callback, String mac, int rssi, int mcc, int mnc) {
    super(context, "api.example", "query/w");
    this.callback = callback;
    this.mac = mac;
    JSONObject json = new JSONObject();
    try {
      json.put("mac", mac);
      json.put("rssi", rssi);
      json.put("mcc", mcc);
      json.put("mnc", mnc);
      setRequestBody(json.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResponse(JSONObject json) {
    WifiEntry entry = new WifiEntry();
    entry.mac = mac;
    entry.latitude = json.optDouble("a");
    entry.longitude = json.optDouble("o");
    entry.accuracy = json.optInt("A");
    entry.rssiRange.min = json.optInt("L");
    entry.rssiRange.max = json.optInt("H");
    entry.level = json.optInt("m", -1);
    entry.cluster = json.optInt("c");
    entry.timestamp = System.currentTimeMillis();
    callback.onResult(entry);
  }

  @Override
  protected void onError(int errorCode) {
    callback.onResult(null);
  }
}
