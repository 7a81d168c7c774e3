// Stand-in for the AdLocus ad SDK's AdListener: the result of an ad request, and the end of a shown
// ad (a default, since not every listener takes it).
package com.adlocus;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdLocusLayout.ErrorCode errorCode);

    default void onEnd() {
    }
}
