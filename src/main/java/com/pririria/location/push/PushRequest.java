package com.pririria.location.push;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an offpush_check request for a cell (mcc, mnc, lac) or a Wi-Fi MAC. kind 1 asks for the
 * database time, kind 2 for the database itself. The reply's url, code, delay (s) and ts (ms) go
 * to onEvent; no reply, an error or unparsable JSON goes to onFailure with the error code.
 */
class PushRequest extends HxRequest {
	private ServerCallback callback;

	PushRequest(String url, int kind, String mcc, String mnc, String lac) {
		this(url, kind);
		this.setPostParameter("mcc", mcc);
		this.setPostParameter("mnc", mnc);
		this.setPostParameter("lac", lac);
	}

	PushRequest(String url, int kind, String mac) {
		this(url, kind);
		this.setPostParameter("mac", mac);
	}

	private PushRequest(String url, int kind) {
		super(url);
		this.setPostParameter("kind", String.valueOf(kind));
		this.setConnectTimeout(30000);
	}

	void setCallback(ServerCallback callback) {
		this.callback = callback;
	}

	protected void processContent(int status_code, String response_str) {
		if (hasError() || response_str == null) {
			callback.onFailure(getErrorCode());
			return;
		}
		try {
			JSONObject response_obj = new JSONObject(response_str);
			callback.onEvent(response_obj.optString("url", null), response_obj.optInt("code", -999),
					response_obj.optInt("delay", 0), response_obj.optLong("ts", -1L));
		} catch (JSONException e) {
			callback.onFailure(-999);
		}
	}
}
