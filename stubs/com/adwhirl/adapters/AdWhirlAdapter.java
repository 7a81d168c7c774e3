// Stand-in for the AdWhirl SDK's AdWhirlAdapter: the base of an adapter that asks one ad network
// for an ad on behalf of an AdWhirlLayout.
package com.adwhirl.adapters;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdWhirlAdapter {
    protected final WeakReference<AdWhirlLayout> adWhirlLayoutReference;
    protected final Ration ration;

    public AdWhirlAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        adWhirlLayoutReference = new WeakReference<AdWhirlLayout>(adWhirlLayout);
        this.ration = ration;
    }

    public abstract void handle();

    public void willDestroy() {
    }
}
