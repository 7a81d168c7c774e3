// Stand-in for the AdWhirl SDK's AdWhirlManager: it fetches no network list, so there is no
// rollover order to reset.
package com.adwhirl;

public class AdWhirlManager {
    public void resetRollover() {
    }
}
