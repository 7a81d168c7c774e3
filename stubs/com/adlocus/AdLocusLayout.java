// Stand-in for the AdLocus ad SDK's AdLocusLayout: a banner view that requests an ad when made and
// never gets one; the request ends on the main thread, after the maker has set its listener, in
// the listener's onFailedToReceiveAd with NO_FILL.
package com.adlocus;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLocusLayout extends FrameLayout implements Ad {
    public enum ErrorCode {
        NO_FILL
    }

    private AdListener listener;

    public AdLocusLayout(Activity activity, int adType, String appKey, int rotateInterval) {
        this(activity, adType, appKey, rotateInterval, null);
    }

    public AdLocusLayout(Activity activity, int adType, String appKey, int rotateInterval,
            AdLocusTargeting targeting) {
        super(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(AdLocusLayout.this, ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void setTransitionAnimation(int animation) {
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }
}
