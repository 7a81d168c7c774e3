package com.pririria.location.push;

class CellCheckTask implements Runnable
{
  final PushEngine2 engine;

  CellCheckTask(PushEngine2 engine)
  {
    this.engine = engine;
  }

  @Override
  public void run()
  {
      if (engine.refreshCellState())
          engine.reportCellEvents();
        else
          engine.reportWifiEvents();
  }
}
