/*
 * Each cell-info change reaches engine.handleCellInfoV18 first, then CellInfoListener17's handler,
 * so handleCellInfo also runs for the same list.
 */
package com.pririria.engine;

import android.annotation.TargetApi;

import java.util.List;

@TargetApi(18)
class CellInfoListener18 extends CellInfoListener17 {
  final HxCellEngine engine3;

  CellInfoListener18(HxCellEngine engine) {
    super(engine);
    engine3 = engine;
  }

  public void onCellInfoChanged(List list) {
    engine3.handleCellInfoV18(list);
    super.onCellInfoChanged(list);
  }
}
