/*
 * Receives a triggered event id with its push message; PushService implements it.
 */
package com.pririria.location.push;

public interface HxPushEngineListener {
    void onEventTriggered(String event_id, String push_msg);
}
