/*
 * Callback that receives each push object whose type the client has registered.
 */
package com.pririria.comet;

import org.json.JSONObject;

public interface PushListener {
	public void onPush(JSONObject push);
}
