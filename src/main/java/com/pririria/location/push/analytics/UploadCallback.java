/*
 * Reports whether a PushUploadRequest succeeded or failed.
 */
package com.pririria.location.push.analytics;

public abstract interface UploadCallback {

    public abstract void onFailure();

    public abstract void onSuccess();
}
