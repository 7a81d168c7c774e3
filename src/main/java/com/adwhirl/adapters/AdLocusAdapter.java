/*
 * Plugs the AdLocus ad network into the AdWhirl rotation. handle() builds an AdLocus ad view and
 * registers this adapter as its listener, so the result comes back later through one of the two
 * callbacks. On success, onReceiveAd shows the ad and schedules the next rotation; on failure,
 * onFailedToReceiveAd hands control to the next network.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.util.Log;

import com.adlocus.Ad;
import com.adlocus.AdListener;
import com.adlocus.AdLocusLayout;
import com.adlocus.AdLocusTargeting;
import com.adlocus.PushAd;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.obj.Ration;

public class AdLocusAdapter extends AdWhirlAdapter implements AdListener {

	public AdLocusAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		super(adWhirlLayout, ration);
	}

	@Override
	public void handle() {
		// Either reference may yield null, for example once the layout or activity is gone, and
		// then no request is made.
		AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
		if(adWhirlLayout == null) return;
		Activity activity = adWhirlLayout.activityReference.get();
		if(activity == null) return;
		
		if(AdWhirlTargeting.isPushEnable()) {
			// Push is registered with the same ration key that the ad view uses below.
			PushAd.enablePush(activity, ration.key);
		}

		AdLocusTargeting targeting = new AdLocusTargeting();
		targeting.setTag(AdWhirlTargeting.getTag());

		AdLocusLayout adView = new AdLocusLayout(activity, 0, ration.key,
			-1,
			targeting);
		adView.setTransitionAnimation(0);
		// Registering the listener is what later triggers onReceiveAd or onFailedToReceiveAd.
		adView.setListener(this);
	}
	
	@Override
	public void willDestroy() {
		log("AdView will get destroyed");
	}
	
	protected void log(String s) {
		Log.d("AdWhirl SDK", "AdLocusAdapter " + s);
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
		if(adWhirlLayout == null) return;
		//completed successfully
		adWhirlLayout.adWhirlManager.resetRollover();
		adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, (AdLocusLayout)ad));
		adWhirlLayout.rotateThreadedDelayed();
	}
	
	@Override
	public void onFailedToReceiveAd(Ad ad, AdLocusLayout.ErrorCode errorCode) {
		log("failure (" + errorCode + ")");
		// The failed view is detached first so it can no longer call back into this adapter.
		ad.setListener(null);
		AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
		if(adWhirlLayout == null) return;
		adWhirlLayout.rollover();
	}
	
}
