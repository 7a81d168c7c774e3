package com.pririria.comet;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CometPushClient extends CometSocketClient {
	Handler handler = new Handler();
	Runnable keepAliveTask = new KeepAliveTask(this);
	HashMap registeredTypes = new HashMap();

	public CometPushClient(Context context, String host, int port, String deviceId) {
		super(context, host, port, deviceId, "");
	}

	final synchronized void keepAlive() {
		cancelKeepAlive();
		super.startClient();
		handler.postDelayed(keepAliveTask, 0x1b7740L);
	}

	private synchronized void cancelKeepAlive() {
		handler.removeCallbacks(keepAliveTask);
		super.stopClient();
	}

	public void start() {
		keepAlive();
	}

	public void stop() {
		cancelKeepAlive();
	}

	public void setListener(PushListener paramPushListener) {
		listener = paramPushListener;
	}

	public void sendMessage(String paramString) {
		registeredTypes.put(paramString, Integer.valueOf(1));
	}

	@Override
	protected void onMessage(String paramString) {
		if ((paramString == null) || (paramString.trim().equals("")))
			return;
		if (listener != null) {
			try {
				JSONArray localJSONArray = new JSONObject(paramString).optJSONArray("push");
				if (localJSONArray == null) {
					return;
				}
				int i = localJSONArray.length();
				for (int j = 0; j < i; j++) {
					JSONObject localJSONObject = localJSONArray.getJSONObject(j);
					String s = localJSONObject.getString("type");
					if (registeredTypes.get(s) != null) {
						listener.onPush(localJSONObject);
					}
				}
			} catch (JSONException localJSONException) {

			}
		}
	}

	private PushListener listener;

}
