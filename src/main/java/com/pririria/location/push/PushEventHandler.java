/*
 * Callback that PushEngine uses to pass on a registered comet event type.
 */
package com.pririria.location.push;

public interface PushEventHandler {
    void onEventType(String type);
}
