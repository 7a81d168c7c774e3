/*
 * One half of the scan duty cycle, run on the worker handler: it starts an LE scan when the
 * adapter is enabled, then schedules StopScanTask after scanWindow ms, replacing any pending one.
 * The stop is scheduled even when the adapter is off, so the cycle keeps retrying.
 */
package com.pririria.ble;

class StartScanTask implements Runnable {
	final BleScanner scanner;

	StartScanTask(BleScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void run() {
		if (this.scanner.bluetoothAdapter.isEnabled()) {
			this.scanner.bluetoothAdapter.startLeScan(this.scanner.scanCallback);
		}

		this.scanner.handler.removeCallbacks(this.scanner.stopScanTask);
		this.scanner.handler.postDelayed(this.scanner.stopScanTask, (long) this.scanner.scanWindow);
	}
}
