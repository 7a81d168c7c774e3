package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

/**
 * Receives locations; null means the location was lost.
 */
public interface HxLocationListener {
  public void onLocationChanged(HxLocation location);
}
