/*
 * Adds cell-info handling to CellStateListener: each cell-info change goes to
 * engine.handleCellInfo first, then to the base listener.
 */
package com.pririria.engine;

import android.annotation.TargetApi;

import java.util.List;

@TargetApi(17)
class CellInfoListener17 extends CellStateListener {
  final HxCellEngine engine2;

  CellInfoListener17(HxCellEngine engine) {
    super(engine);
    engine2 = engine;
  }

  public void onCellInfoChanged(List list) {
    engine2.handleCellInfo(list);
    super.onCellInfoChanged(list);
  }
}
