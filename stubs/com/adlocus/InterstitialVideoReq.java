// Stand-in for the AdLocus ad SDK's InterstitialVideoReq: every load() ends, on the main thread, in
// the listener's onNofill, so there is never a video to show.
package com.adlocus;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialVideoReq {
    private VideoAdListener listener;

    public InterstitialVideoReq(Activity activity, String appKey, VideoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNofill();
                }
            }
        });
    }

    public void show() {
    }

    public void removeListener() {
        listener = null;
    }
}
