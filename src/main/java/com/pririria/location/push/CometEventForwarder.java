/*
 * Bridges the comet client to PushEngine: every pushed JSON message goes unchanged to the engine's
 * handleMessage.
 */
package com.pririria.location.push;

import com.pririria.comet.PushListener;

import org.json.JSONObject;

class CometEventForwarder implements PushListener {
    final PushEngine engine;

    CometEventForwarder(PushEngine engine) {
        this.engine = engine;
    }

    public void onPush(JSONObject json) {
        engine.handleMessage(json);
    }
}
