/*
 * Receives each trap whose warning status TrapDetector has changed.
 */
package com.pririria.app.speeddetector.api.trap;

public interface TrapDetectorListener {
    void onTrapWarning(TrapData trapData);
}
