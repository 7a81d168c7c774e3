// Stand-in for the AdWhirl SDK's AdWhirlTargeting: the tag handed on to the ad networks; push ads
// are never switched on here.
package com.adwhirl;

public class AdWhirlTargeting {
    private static String tag;

    public static void setTag(String tag) {
        AdWhirlTargeting.tag = tag;
    }

    public static String getTag() {
        return tag;
    }

    public static boolean isPushEnable() {
        return false;
    }
}
