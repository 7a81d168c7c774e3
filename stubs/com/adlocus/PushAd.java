// Stand-in for the AdLocus ad SDK's PushAd: keeps, in the app's preferences, whether push ads are
// on; it receives no pushes.
package com.adlocus;

import android.content.Context;
import android.content.Intent;

public class PushAd {
    private static final String PREFS = "adlocus_push";

    public static void enablePush(Context context, String appKey) {
        setPush(context, true);
    }

    public static void enablePush(Context context, String appKey, Intent intent) {
        setPush(context, true);
    }

    public static void disablePush(Context context) {
        setPush(context, false);
    }

    private static void setPush(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply();
    }
}
