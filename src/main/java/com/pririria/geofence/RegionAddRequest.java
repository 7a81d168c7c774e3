package com.pririria.geofence;

import android.content.Context;

import com.pririria.engine.ServerRequest;

import org.json.JSONObject;

/**
 * Asks the server to build a region. The response carries a download path and a wait value.
 */
public class RegionAddRequest extends ServerRequest {
	private RegionAddListener listener;

	public RegionAddRequest(Context context, double lat, double lon, int radius, boolean forEnter) {
		super(context, "api.geofence.example", "fence/s", GeofenceService.deviceId);
		setConnectTimeout(30000);
		setRetryTimes(1);
		JSONObject data = new JSONObject();
		try {
			data.put("a", lat);
			data.put("o", lon);
			// Radius is sent in units of 100 and rounded, so 1049 becomes 10.
			data.put("r", Math.round(radius / 100f));
			data.put("f", forEnter ? 1 : 2);
			// Field "d" marks the request form. It is 3 for a coordinate-only request and 11 when
			// the mcc and mnc are included.
			data.put("d", 3);
			setRequestBody(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RegionAddRequest(Context context, int mcc, int mnc, double lat, double lon, int radius, boolean forEnter) {
		super(context, "api.geofence.example", "fence/s", GeofenceService.deviceId);
		setConnectTimeout(30000);
		setRetryTimes(1);
		JSONObject data = new JSONObject();
		try {
			data.put("c", mcc);
			data.put("n", mnc);
			data.put("a", lat);
			data.put("o", lon);
			data.put("r", Math.round(radius / 100f));
			data.put("f", forEnter ? 1 : 2);
			data.put("d", 11);
			setRequestBody(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener told of the server's reply (onReady) or of an error (onFailure) when run ends.
	 */
	public void setRegionAddListener(RegionAddListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onError(int statusCode) {
		if (listener != null) {
			listener.onFailure(statusCode);
		}
	}

	/**
	 * Missing fields fall back to "" for dlpath and 0 for wait.
	 */
	@Override
	protected void onResponse(JSONObject baseJSON) {
		if (listener != null) {
			listener.onReady(baseJSON.optString("dlpath"), baseJSON.optInt("wait"));
		}
	}
}
