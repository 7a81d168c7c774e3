/*
 * Picks an analytics backend at runtime. GoogleAdapter is used only when the Google Analytics
 * class is on the classpath; otherwise a NullAnalyticsAdapter is returned. The subclass is loaded
 * by name through reflection, so GoogleAdapter and its dependencies are never loaded when the
 * library is absent.
 */
package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class AnalyticsAdapter {
	public static AnalyticsAdapter getAdapter(Context context) {
		String googleAdClassName = "com.pririria.analytics.GoogleAdapter";

		Class googleAdClass = null;
		try {
			// A missing class throws ClassNotFoundException, which is caught below and leads to
			// the warning path.
			googleAdClass = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
			if (googleAdClass != null) {
				return getAdapter(context, googleAdClassName);
			}
		} catch (ClassNotFoundException e) {}

		return unknownAdNetwork(context, googleAdClassName);
	}

	private static AnalyticsAdapter getAdapter(Context context, String className) {
		// The null adapter is the default, so any reflection failure in the try block still
		// returns a usable adapter.
		AnalyticsAdapter adapter = new NullAnalyticsAdapter();
		try {
			Class googleClass = Class.forName(className);
			// The adapter must have a public no-argument constructor.
			Constructor adapterConstructor = googleClass.getConstructor(new Class[] {});
			adapter = (AnalyticsAdapter)adapterConstructor.newInstance((Object[])null);
		} catch (ClassNotFoundException e){
		} catch (SecurityException e){
		} catch (NoSuchMethodException e){
		} catch (InstantiationException e){
			e.printStackTrace();
		} catch (InvocationTargetException e){
		} catch (IllegalAccessException e){
		} catch (IllegalArgumentException e){
		}
		return adapter;
	}

	private static AnalyticsAdapter unknownAdNetwork(Context context, String className) {
		Log.w("Analytics" , "Unsupported type: " + className);
		return new NullAnalyticsAdapter();
	}

	public abstract void startTrackPage(Activity activity, String action);
	public abstract void startTrackPage(Activity activity, String action, String label);
	public abstract void stopTrackPage(Activity activity, String action);
	public abstract void trackEvent(Context context, String action);
	public abstract void trackEvent(Context context, String category, String action);
}
