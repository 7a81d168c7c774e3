package com.pririria.app.speeddetector.api;

/**
 * Receives the numeric UI messages (MainEventID) that the service, the location helper and the
 * vote overlays send to the screen that shows them.
 */
public interface MainListener {
	void onUpdateUI(int id);
}
