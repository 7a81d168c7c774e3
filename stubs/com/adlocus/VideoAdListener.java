// Stand-in for the AdLocus ad SDK's VideoAdListener: a video ad starting, closing, or not filled.
package com.adlocus;

public interface VideoAdListener {
    void onStart();

    void onClose();

    void onNofill();
}
