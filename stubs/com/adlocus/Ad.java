// Stand-in for the AdLocus ad SDK's Ad: an ad request whose result goes to its listener.
package com.adlocus;

public interface Ad {
    void setListener(AdListener listener);
}
