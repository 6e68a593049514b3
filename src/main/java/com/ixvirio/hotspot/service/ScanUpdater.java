package com.ixvirio.hotspot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Has the OS scan for Wi-Fi networks and waits, at most SCAN_TIMEOUT ms, until the results are
 * in, so that the caller then reads fresh ones.
 */
public class ScanUpdater {

	private static final String TAG = "ScanUpdater";
	private static final long SCAN_TIMEOUT = 10000;

	public void getUpdatedScanInfo(Context context) {
		final CountDownLatch done = new CountDownLatch(1);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				done.countDown();
			}
		};
		// The results arrive on a thread of their own, so that a caller on the main thread does
		// not block their delivery.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null,
				new Handler(thread.getLooper()));
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (!wm.startScan()) {
				Hotspot.hotspotLog(TAG, "scan request refused");
			} else if (!done.await(SCAN_TIMEOUT, TimeUnit.MILLISECONDS)) {
				Hotspot.hotspotLog(TAG, "no scan results within " + SCAN_TIMEOUT + " ms");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "no permission to scan: " + e);
		} finally {
			context.unregisterReceiver(receiver);
			thread.quit();
		}
	}
}
