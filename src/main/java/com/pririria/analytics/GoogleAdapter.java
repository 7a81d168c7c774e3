/*
 * Google Analytics backend. One tracker is shared across all instances through a static field, and
 * it is created lazily from a tracking-id string resource that is looked up by reflection in the
 * host app's R$string class. Screen views are sent when a page starts, and events are sent with
 * the fixed category "Action".
 */
package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;

public class GoogleAdapter extends AnalyticsAdapter {
	private static Tracker mTracker;

	/**
	 * Looks up the resource id of the host app's ga_trackingId string and builds the tracker from
	 * it. If the lookup fails, mTracker stays null and the lookup is tried again on the next call.
	 */
	public synchronized Tracker getDefaultTracker(Context context) {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

			try {
				String packageName = context.getPackageName();
				Class stringClass = Class.forName(packageName + ".R$string");
				Field field = stringClass.getField("ga_trackingId");
				int resourceId = field.getInt(null);
				mTracker = analytics.newTracker(resourceId);
				mTracker.enableExceptionReporting(true);
				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableAutoActivityTracking(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mTracker;
	}

	@Override
	public void startTrackPage(Activity activity, String action) {
		// The page name is passed as the parameter name and the value is null.
		getDefaultTracker(activity).send(new HitBuilders.ScreenViewBuilder().set(action, null).build());
	}

	@Override
	public void startTrackPage(Activity activity, String action, String label) {
		// Same as the two-argument form, but the label becomes the parameter's value.
		getDefaultTracker(activity).send(new HitBuilders.ScreenViewBuilder().set(action, label).build());
	}

	@Override
	public void stopTrackPage(Activity activity, String action) {
	}

	@Override
	public void trackEvent(Context context, String action) {
		getDefaultTracker(context).send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction(action)
				.build());
	}

	@Override
	public void trackEvent(Context context, String action, String label) {
		getDefaultTracker(context).send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction(action)
				.setLabel(label)
				.build());
	}
}
