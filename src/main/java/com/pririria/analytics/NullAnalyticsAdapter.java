/*
 * Analytics adapter whose five tracking overrides have empty bodies, so page starts, page stops
 * and events passed to it are ignored and have no effect.
 */
package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;

public class NullAnalyticsAdapter extends AnalyticsAdapter {
    
    @Override
    public void startTrackPage(Activity activity, String activityName) {
    }
    
    @Override
    public void stopTrackPage(Activity activity, String activityName) {
    }
    
    @Override
    public void startTrackPage(Activity activity, String action, String label) {
    }
    
    @Override
    public void trackEvent(Context context, String categoryName, String eventName) {
    }
    
    @Override
    public void trackEvent(Context context, String categoryName) {
    }
}
