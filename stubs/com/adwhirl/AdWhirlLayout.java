// Stand-in for the AdWhirl SDK's AdWhirlLayout: a banner container that fetches no ad-network list,
// so it serves no ad and has nothing to rotate or roll over to; ViewAdRunnable puts an adapter's ad
// view into it.
package com.adwhirl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class AdWhirlLayout extends FrameLayout {
    public final WeakReference<Activity> activityReference;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AdWhirlManager adWhirlManager = new AdWhirlManager();

    public AdWhirlLayout(Activity activity, String keyAdWhirl) {
        super(activity);
        activityReference = new WeakReference<Activity>(activity);
    }

    public void rotateThreadedDelayed() {
    }

    public void rollover() {
    }

    public static class ViewAdRunnable implements Runnable {
        private final AdWhirlLayout adWhirlLayout;
        private final ViewGroup nextView;

        public ViewAdRunnable(AdWhirlLayout adWhirlLayout, ViewGroup nextView) {
            this.adWhirlLayout = adWhirlLayout;
            this.nextView = nextView;
        }

        @Override
        public void run() {
            adWhirlLayout.removeAllViews();
            adWhirlLayout.addView(nextView);
        }
    }
}
