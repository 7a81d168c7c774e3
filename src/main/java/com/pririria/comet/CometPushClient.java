/*
 * Push client built on the socket client: it restarts the connection machinery every 30 minutes
 * through a Handler and forwards JSON pushes whose type has been registered. Each message is
 * parsed as an object with a push array. The type of each entry in that array is checked against
 * registeredTypes before the listener receives it.
 */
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

	/**
	 * Stops and then restarts the client, so startClient finds a null executor and sets everything
	 * up again; 0x1b7740 ms is 1800000 ms, or 30 minutes.
	 */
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

	public void setListener(PushListener pushListener) {
		listener = pushListener;
	}

	/**
	 * Only records the type as wanted; nothing is written to the socket.
	 */
	public void sendMessage(String type) {
		registeredTypes.put(type, Integer.valueOf(1));
	}

	@Override
	protected void onMessage(String message) {
		if ((message == null) || (message.trim().equals("")))
			return;
		if (listener != null) {
			try {
				JSONArray pushes = new JSONObject(message).optJSONArray("push");
				if (pushes == null) {
					return;
				}
				int i = pushes.length();
				for (int j = 0; j < i; j++) {
					JSONObject push = pushes.getJSONObject(j);
					String type = push.getString("type");
					// Entries of unregistered types are dropped, and a malformed entry ends
					// processing of the rest of the array.
					if (registeredTypes.get(type) != null) {
						listener.onPush(push);
					}
				}
			} catch (JSONException e) {

			}
		}
	}

	private PushListener listener;

}
