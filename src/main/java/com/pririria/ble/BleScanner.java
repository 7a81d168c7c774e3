/*
 * Runs Bluetooth LE scans in a repeating duty cycle on its own HandlerThread and forwards each
 * advertisement to the record listener through ScanCallbackImpl. start checks permissions and BLE
 * support, creates the worker thread, posts StartScanTask and registers ConnectionStateReceiver;
 * StartScanTask and StopScanTask then reschedule each other, scanning for scanWindow ms out of
 * every scanPeriod ms. stop unregisters the receiver, stops the scan, clears both tasks and quits
 * the looper. The running flag, guarded by lock, turns repeated start or stop calls into no-ops.
 */
package com.pririria.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class BleScanner {
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN
	};

	private Object lock = new Object();
	/**
	 * Set by ScanCallbackImpl to the key of the latest advertisement.
	 */
	String lastKey;
	/**
	 * Defaults scan 14.9 s then pause 0.1 s in each cycle.
	 */
	int scanPeriod = 15000;
	int scanWindow = 14900;
	private boolean running = false;
	BluetoothAdapter bluetoothAdapter;
	private Context context;
	BeaconRecordListener recordListener;
	private HandlerThread workerThread;
	Handler handler;
	private BroadcastReceiver stateReceiver = new ConnectionStateReceiver(this);
	Runnable startScanTask = new StartScanTask(this);
	Runnable stopScanTask = new StopScanTask(this);
	/**
	 * Left null below API 18 (JELLY_BEAN_MR2), the level where LeScanCallback appeared.
	 */
	android.bluetooth.BluetoothAdapter.LeScanCallback scanCallback;

	public BleScanner(Context context) {
		this.context = context;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.scanCallback = new ScanCallbackImpl(this);
		}
	}

	/**
	 * Each byte becomes two uppercase digits, high nibble first; masking with 0xFF turns negative
	 * bytes into 0 to 255. Example: {0x0A, (byte) 0xFF} gives "0AFF".
	 */
	public static String toHex(byte[] data) {
		char[] out = new char[data.length * 2];

		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xFF;
			out[i * 2] = HEX_DIGITS[v >>> 4];
			out[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}

		return new String(out);
	}

	public static void requestEnable(Activity activity) {
		Intent i = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
		activity.startActivityForResult(i, 12304);
	}

	/**
	 * Checks every permission and logs each missing one instead of stopping at the first.
	 */
	public static boolean hasPermissions(Context context) {
		boolean hasPermissions = true;
		for (String permission : REQUIRED_PERMISSIONS) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				hasPermissions = false;
				Log.e("BluetoothLEMonitor", "Has no permission : " + permission);
			}
		}

		return hasPermissions;
	}

	@SuppressLint("NewApi")
	private BluetoothAdapter getBluetoothAdapter(){
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager.getAdapter();
	}
	public static boolean hasBleFeature(Context context) {
		return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
	}

	private boolean checkRequirements(Context context) {
		if (!hasPermissions(context)) {
			Log.e("BluetoothLEMonitor", "Please add permission at Manifest.xml.");
			return false;
		} else if (!hasBleFeature(context)) {
			Log.e("BluetoothLEMonitor", "This device is not support Bluetooth LE.");
			return false;
		}

		return true;
	}

	public void stop() {
		synchronized (lock) {
			if (running) {
				running = false;
				context.unregisterReceiver(stateReceiver);

				if (bluetoothAdapter != null) {
					bluetoothAdapter.stopLeScan(scanCallback);
				}

				if (handler != null) {
					handler.removeCallbacks(startScanTask);
					handler.removeCallbacks(stopScanTask);
					handler.getLooper().quit();
				}

				Log.v("BluetoothLEMonitor", "Bluetooth LE monitor is off.");
			} else {
				Log.w("BluetoothLEMonitor", "Bluetooth LE monitor is already off.");
			}
		}
	}

	/**
	 * The period must exceed the window; otherwise it becomes window plus 100. Example: (1000,
	 * 3000) gives period 3100 and a 100 ms pause, while (30000, 3000) is kept as given.
	 */
	public void setScanTimes(int scanPeriod, int scanWindow) {
		if (scanPeriod < scanWindow) {
			this.scanPeriod = scanWindow + 100;
		} else {
			this.scanPeriod = scanPeriod;
		}

		this.scanWindow = scanWindow;
	}

	public void setRecordListener(BeaconRecordListener listener) {
		this.recordListener = listener;
	}

	/**
	 * running is set before the checks and reset if they fail; returns whether the scanner is
	 * running. The result of ensureBluetoothEnabled is ignored, so the cycle starts even with
	 * Bluetooth off, and StartScanTask starts real scans only once the adapter is enabled.
	 */
	public boolean start(boolean ensureBluetoothEnabled) {
		synchronized (lock) {
			if (!running) {
				this.running = true;
				if (!checkRequirements(context)) {
					this.running = false;
					return this.running;
				}
				ensureBluetoothEnabled(ensureBluetoothEnabled, context);

				workerThread = new HandlerThread("BTLEWorkingThread");
				workerThread.start();
				handler = new Handler(workerThread.getLooper());
				this.bluetoothAdapter = this.getBluetoothAdapter();
				handler.post(startScanTask);
				context.registerReceiver(stateReceiver, new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"));
				Log.v("BluetoothLEMonitor", "Bluetooth LE monitor is on.");
			}

			return this.running;
		}
	}

	/**
	 * The enable request is sent only when asked and when the context is an Activity, since
	 * startActivityForResult needs one.
	 */
	public boolean ensureBluetoothEnabled(boolean request, Context context) {
		BluetoothAdapter current = this.getBluetoothAdapter();
		if (current != null && current.isEnabled()) {
			return true;
		} else {
			Log.w("BluetoothLEMonitor", "Bluetooth is not open yet.");
			if (request && context instanceof Activity) {
				requestEnable((Activity) context);
			}

			return false;
		}
	}
}
