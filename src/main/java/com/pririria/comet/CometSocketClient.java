/*
 * Keeps a TCP connection to a push server and reads length-prefixed messages from it. startClient
 * creates two single-thread executors and starts the read loop on one of them. It also registers
 * for connectivity and ping broadcasts and for data-state changes, and sets a repeating wakeup
 * alarm that sends the ping broadcast every 5 minutes. stopClient undoes all of this. The read
 * loop reschedules itself after each connection ends, and other threads end a connection by
 * closing the shared socket, which makes the blocked read fail.
 */
package com.pririria.comet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pririria.util.PriririaUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class CometSocketClient implements Runnable {
	public CometSocketClient(Context context, String host, int port, String deviceId,
			String rdCode) {
		connected = false;
		showLog = PriririaUtil.IS_SHOW_LOG;
		networkReceiver = new ConnectivityReceiver(this);
		phoneListener = new DataStateListener(this);
		this.context = context;
		this.host = host;
		this.port = port;
		this.deviceId = deviceId;
		this.rdCode = rdCode;
		alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Opens a new autoflushing writer for each message; any exception, including a null socket, is
	 * swallowed, so callers cannot tell whether the write succeeded.
	 */
	void writeMessage(String msg) {
		try {
			PrintWriter printwriter = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			printwriter.println(msg);
		} catch (Exception ex) {
		}
	}

	/**
	 * Synchronized so the read loop and the receivers cannot close the socket at the same moment;
	 * clearing the field makes the next run open a new socket.
	 */
	protected synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioexception) {
			}
			socket = null;
		}
	}

	protected void onConnectionChecked(boolean hasServerResponse) {
	}

	/**
	 * Does nothing while executor is non-null, so repeated calls cannot register the receivers or
	 * the alarm twice.
	 */
	public synchronized void startClient() {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(1);
			alarmExecutor = Executors.newScheduledThreadPool(1);
			alarmExecutor.schedule(this, 0L, TimeUnit.SECONDS);

			Intent intent = new Intent("com.pririria.comet.action.ACTION_PING");
			PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			// Cancels any earlier alarm for the same intent before the new repeating one is set.
			alarmManager.cancel(pendingintent);

			// 0x493e0 ms is 300000 ms, or five minutes, used both as the first delay and as the
			// interval.
			long nextTime = System.currentTimeMillis() + 0x493e0L;
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime, 0x493e0L,
					pendingintent);
			// Called for its side effect of recording the current default gateway.
			hasNetwork();

			IntentFilter intentfilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			intentfilter.addAction("com.pririria.comet.action.ACTION_PING");
			context.registerReceiver(networkReceiver, intentfilter);
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}

	protected abstract void onMessage(String message);

	/**
	 * Shuts down both executors, then closes the socket, which unblocks a read still in progress.
	 */
	public synchronized void stopClient() {
		if (executor != null) {
			executor.shutdownNow();
            alarmExecutor.shutdownNow();
            executor = null;
            Intent intent = new Intent("com.pririria.comet.action.ACTION_PING");
            PendingIntent pendingintent = PendingIntent.getBroadcast( context, 0, intent, 0);
            alarmManager.cancel(pendingintent);
            closeSocket();
            ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            context.unregisterReceiver(networkReceiver);
		}
	}

	/**
	 * Parses the kernel routing table. A default route line has 11 whitespace-separated fields,
	 * destination 00000000, a non-zero gateway and mask 00000000. A gateway that differs from the
	 * last one recorded closes the socket, so the next connection uses the new route.
	 */
	public boolean hasNetwork() {
		boolean hasRoute = false;
		FileReader filereader = null;
		try {
			filereader = new FileReader("/proc/self/net/route");
		} catch (FileNotFoundException filenotfoundexception) {
			return hasRoute;
		}
		BufferedReader bufferedreader = new BufferedReader(filereader, 500);
		String line;
		try{
			while ((line = bufferedreader.readLine()) != null) {
				String fields[] = line.trim().split("\\s");
				if (fields.length == 11 && "00000000".equals(fields[1])
						&& !"00000000".equals(fields[2])
						&& fields[7].equals("00000000")) {
	
					String routeGateway = fields[2];
					if (!gateway.equals(routeGateway)) {
						gateway = routeGateway;
						closeSocket();
					}
					filereader.close();
					return true;
				}
			}
	
			filereader.close();
		}catch (IOException ioexception) {
			if (showLog)
				Log.e("HxCometSocket","HxComet:hasNetwork: Error",ioexception);
		}
		return hasRoute;
	}

	/**
	 * Makes one connection attempt per call. With a default route it connects, sends the hook, and
	 * reads messages until the stream ends or fails, then reschedules itself after 10 seconds.
	 * Without a route it retries after 20 seconds.
	 */
	public void run() {
		int delay;
		Socket opened = null;
		// Captured at the start so rescheduling uses this run's executor even if the field is
		// replaced later.
		ScheduledExecutorService runner = alarmExecutor;
		try{
			delay = 10;
			if(hasNetwork()){
				try {
					InetAddress inetaddress = InetAddress.getByName(host);
					// Reuses a socket that is still open; otherwise opens a new one.
					if (socket == null)
						socket = new Socket(inetaddress, port);
					// Remembered so the finally block closes only this run's socket, never a newer
					// one that replaced it.
					opened = socket;
	
					//发送hook连接命令
					writeMessage("{\"a\": \"hook\",\"d\": \"" + deviceId + "\",\"rd\": \"" + rdCode
							+ "\"}");
					BufferedInputStream bufferedinputstream = new BufferedInputStream(
							socket.getInputStream());
					byte byteArray[] = new byte[8];
					int packCount = 0;
					// 接收Push Message的大小
					while ((packCount = bufferedinputstream.read(byteArray, 0, byteArray.length)) > 0) {
						// 大小被拆在多次讀取時，讀滿 8 個字元
						int headSize = 0;
						// Example: if the first read returns 3 bytes, this loop reads the
						// remaining 5 so the header holds all 8 characters.
						while (packCount < byteArray.length
								&& (headSize = bufferedinputstream.read(byteArray, packCount,
										byteArray.length - packCount)) > 0) {
							packCount += headSize;
						}
						// The header is parsed as hexadecimal, e.g. "0000001a" announces a 26-byte
						// body.
						String messageSize = new String(byteArray, 0, packCount);
						// Push Message的详细内容
						int messageLength = Integer.valueOf(messageSize, 16);
						if (messageLength < 0)
							throw new IOException("Invalid message size: " + messageSize);
						// The buffer is capped at 8192 bytes and the body is read in chunks, e.g.
						// a 20000-byte body arrives in reads of at most 8192 bytes.
						byte[] msgByteArray = new byte[Math.min(messageLength, 8192)];
						ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
						int packageSize = 0;
						int combineCount = 0;
						while (combineCount < messageLength
								&& (packageSize = bufferedinputstream.read(msgByteArray, 0,
										Math.min(msgByteArray.length, messageLength - combineCount))) > 0) {
							messageBuffer.write(msgByteArray, 0, packageSize);
							combineCount += packageSize;
						}
						String pushMessage = new String(messageBuffer.toByteArray());
						// Marks the server as responsive for the ping check in ActionTask.
						connected = true;
						onMessage(pushMessage);
					}
				} catch (Exception exception) {
					if (showLog)
						Log.e("HxCometSocket", "HxComet:run: Error", exception);
				} finally {
					synchronized (this) {
						if (socket == opened)
							closeSocket();
					}
				}
			}else{
				delay = 20;
			}
		}catch(Throwable throwable){
			runner.schedule(this,10, TimeUnit.SECONDS);
			throw throwable;
		}
		runner.schedule(this,delay, TimeUnit.SECONDS);
	}

	private Socket socket;
	boolean connected;
	private String host;
	private int port;
	String deviceId;
	String rdCode;
	private AlarmManager alarmManager;
	protected Context context;
	final boolean showLog;
	/**
	 * Non-null only while the client is started; ConnectivityReceiver schedules ActionTasks on it.
	 */
	ScheduledExecutorService executor;
	private ScheduledExecutorService alarmExecutor;
	BroadcastReceiver networkReceiver;
	private PhoneStateListener phoneListener;
	/**
	 * Static, so the last default gateway seen is shared by all instances.
	 */
	private static String gateway = "";

}
