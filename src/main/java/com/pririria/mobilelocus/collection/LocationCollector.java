package com.pririria.mobilelocus.collection;

import android.content.Context;
import android.location.Location;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;
import com.pririria.engine.ServerRequest;
import com.pririria.engine.Wifiinfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Samples for the location servers: each network provider fix with the serving cell and the
 * access points of the last scan. resetCache closes the samples collected so far into the batch
 * to upload; scheduleUpload sends that batch to the lookup host on its own thread, and the batch
 * is dropped once the server took it.
 */
public class LocationCollector {
  private static final ArrayList<JSONObject> samples = new ArrayList<JSONObject>();
  private static final ArrayList<JSONObject> batch = new ArrayList<JSONObject>();
  private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

  public static synchronized void collect(Context context, Location location) {
    try {
      JSONObject sample = new JSONObject().put("t", location.getTime())
          .put("a", location.getLatitude()).put("o", location.getLongitude())
          .put("A", (int)location.getAccuracy());
      Cellinfo cell = HxCellEngine.getInstance(context).getVaildCellifo();
      if (cell != null)
        sample.put("c", cell.getHexString());
      Wifiinfo[] wifis = HxWifiEngine.getInstance(context).getResult();
      if (wifis != null) {
        JSONArray macs = new JSONArray();
        for (Wifiinfo wifi : wifis)
          macs.put(wifi.getMac());
        sample.put("m", macs);
      }
      samples.add(sample);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static synchronized void resetCache(Context context) {
    batch.addAll(samples);
    samples.clear();
  }

  public static void scheduleUpload(final Context context) {
    uploader.execute(new Runnable() {
      public void run() {
        final ArrayList<JSONObject> sent;
        synchronized (LocationCollector.class) {
          sent = new ArrayList<JSONObject>(batch);
        }
        if (sent.isEmpty())
          return;
        ServerRequest request = new ServerRequest(context, "api.example", "collect/u") {
          protected void onResponse(JSONObject json) {
            synchronized (LocationCollector.class) {
              batch.removeAll(sent);
            }
          }
        };
        request.setRequestBody("{\"s\":" + new JSONArray(sent) + "}");
        request.run();
      }
    });
  }
}
