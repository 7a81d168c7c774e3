/*
 * Listener for an event upload. Success does nothing, and each error reposts the same request on
 * the engine's handler after 10 s.
 */
package com.pririria.geofence;

class UploadCallback implements TriggerListener {
    final GeofencePushEngine owner;
    final TriggerRequest uploadTask;
    
    UploadCallback(final GeofencePushEngine owner, final TriggerRequest uploadTask) {
        this.owner = owner;
        this.uploadTask = uploadTask;
    }
    
    @Override
    public void onSuccess() {
    }
    
    @Override
    public void onError(final int errorCode) {
        this.owner.handler.postDelayed(this.uploadTask, 10000L);
    }
}
