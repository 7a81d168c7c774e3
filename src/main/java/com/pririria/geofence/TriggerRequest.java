/*
 * Builds a server request reporting that a fence was triggered, with a JSON body of time, fence
 * and device ids, centre, radius and direction, and passes the outcome to an optional
 * TriggerListener.
 */
package com.pririria.geofence;

import android.content.Context;

import com.pririria.engine.ServerRequest;

import org.json.JSONObject;

public class TriggerRequest extends ServerRequest {
	private TriggerListener listener;

	public TriggerRequest(Context context, FenceRegion geoRegion) {
		super(context, "api.geofence.example", "fence/trig", GeofenceService.deviceId);
		setConnectTimeout(30000);
		setRetryTimes(1);
		JSONObject data = new JSONObject();
		try {
			data.put("ts", System.currentTimeMillis());
			data.put("fence_id", geoRegion.getIdentify());
			data.put("device_id", GeofenceService.deviceId);
			data.put("lat", geoRegion.getLat());
			data.put("lon", geoRegion.getLon());
			// The radius is divided by 100 and rounded, so 250 becomes 3 and 240 becomes 2.
			data.put("radius", Math.round(geoRegion.getRadius() / 100f));
			// Fence type 1 sends 1; any other type sends 2.
			data.put("in", geoRegion.getFenceType() == 1 ? 1 : 2);
			setRequestBody(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onError(int statusCode) {
		if (listener != null) {
			listener.onError(statusCode);
		}
	}

	public void setListener(TriggerListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onResponse(JSONObject baseJSON) {
		if (listener != null) {
			listener.onSuccess();
		}
	}
}
