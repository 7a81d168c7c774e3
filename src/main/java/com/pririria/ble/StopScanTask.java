/*
 * The other half of the cycle: it stops the LE scan and schedules StartScanTask after scanPeriod
 * minus scanWindow ms, for example 27000 ms with BeaconManager's 30000 and 3000 settings.
 */
package com.pririria.ble;

class StopScanTask implements Runnable {
	final BleScanner scanner;

	StopScanTask(BleScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void run() {
		this.scanner.bluetoothAdapter.stopLeScan(this.scanner.scanCallback);
		this.scanner.handler.removeCallbacks(this.scanner.startScanTask);
		this.scanner.handler.postDelayed(this.scanner.startScanTask, (long) (this.scanner.scanPeriod - this.scanner.scanWindow));
	}
}
