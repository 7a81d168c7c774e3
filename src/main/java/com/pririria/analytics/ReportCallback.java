package com.pririria.analytics;

/**
 * ReportRequest calls exactly one of these for each response it processes.
 */
public interface ReportCallback {

	/**
	 * Callback method to notify caller when report request has failed.
	 * */
	public void onFailure();
	
	/**
	 * Callback method to notify caller when report request has succeeded.
	 * */
	public void onSuccess();
	
}
