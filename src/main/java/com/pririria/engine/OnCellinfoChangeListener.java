/*
 * Callback taking a Cellinfo record whose data has changed.
 */
package com.pririria.engine;

public interface OnCellinfoChangeListener {
  public void onCellinfoChange(Cellinfo cell);
}
