package com.pririria.engine;

import android.content.Context;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request to http://host/path. The JSON is posted as the form field "json" (and the device
 * id as "device_id"), as the other requests of the SDK post theirs. A reply that parses as a JSON
 * object with "err" 0 goes to onResponse; anything else goes to onError with the reply's "err", or
 * with the HTTP error code when there is no JSON reply.
 */
public class ServerRequest extends HxRequest {

  public ServerRequest(Context context, String host, String path) {
    super("http://" + host + "/" + path);
    setContext(context);
  }

  public ServerRequest(Context context, String host, String path, String deviceId) {
    this(context, host, path);
    setPostParameter("device_id", deviceId);
  }

  public void setRequestBody(String json) {
    setPostParameter("json", json);
  }

  @Override
  protected void processContent(int statusCode, String ret) {
    JSONObject json = null;
    if (!hasError() && ret != null) {
      try {
        json = new JSONObject(ret);
      } catch (JSONException e) {
      }
    }
    if (json == null)
      onError(statusCode);
    else if (json.optInt("err", -999) == 0)
      onResponse(json);
    else
      onError(json.optInt("err", -999));
  }

  protected void onResponse(JSONObject json) {
  }

  protected void onError(int errorCode) {
  }
}
