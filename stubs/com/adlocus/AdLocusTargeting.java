// Stand-in for the AdLocus ad SDK's AdLocusTargeting: the tag an ad request is aimed with (no ad is
// served here, so the tag is not kept).
package com.adlocus;

public class AdLocusTargeting {
    public void setTag(String tag) {
    }
}
