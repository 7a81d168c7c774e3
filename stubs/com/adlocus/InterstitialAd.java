// Stand-in for the AdLocus ad SDK's InterstitialAd: every loadAd() ends, on the main thread, in the
// listener's onFailedToReceiveAd with NO_FILL, so there is never an ad to show.
package com.adlocus;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Activity activity, String appKey) {
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(InterstitialAd.this, AdLocusLayout.ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void show() {
    }
}
