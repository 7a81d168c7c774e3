package com.pririria.mobilelocus;

class StopTask implements Runnable {
	final MobileLocusManager manager;

	StopTask(MobileLocusManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// Only calls requestShutdown(); this task holds no state of its own.
		manager.requestShutdown();
	}
}
