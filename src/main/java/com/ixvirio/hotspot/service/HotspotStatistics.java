package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.net.TrafficStats;

import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Statistics of the service's session: failed and seen managed networks, logins, QoE scores, and
 * the peak Wi-Fi throughput that the throughput test samples.
 */
public class HotspotStatistics {
	private static final String TAG = "HotspotStatistics";
	private static final long THROUGHPUT_SAMPLE_PERIOD = 10000L;

	private final Map<String, Integer> mFailures = new HashMap<String, Integer>();
	private final Map<String, Long> mSeenCvnNetworks = new HashMap<String, Long>();
	private int mManagedLogins = 0;
	private int mUnmanagedLogins = 0;

	private Timer mThroughputTimer = null;
	private long mLastTx = -1;
	private long mLastRx = -1;
	private long mLastSampleTime = 0;
	private long mMaxWiFiTx = 0;
	private long mMaxWiFiRx = 0;

	/**
	 * Counts a failure of a network; reason 1 is a failed login, 4 a switch back to mobile.
	 */
	public synchronized void addFailedNetwork(SSID ssid, String bssid, int reason) {
		String key = ssid.getHexSsid() + "/" + bssid + "/" + reason;
		Integer n = mFailures.get(key);
		mFailures.put(key, (n == null) ? 1 : n + 1);
		hotspotLog(TAG, "failure " + reason + " of " + ssid.fullString() + "/" + bssid + ": " + mFailures.get(key));
	}

	public synchronized void addSeenCvnNetwork(SSID ssid, long time) {
		mSeenCvnNetworks.put(ssid.getHexSsid(), time);
		hotspotLog(TAG, "managed networks seen: " + mSeenCvnNetworks.size());
	}

	public synchronized void addLoginNetwork(SSID ssid, boolean managed) {
		if (managed) {
			mManagedLogins++;
		} else {
			mUnmanagedLogins++;
		}
		hotspotLog(TAG, "logins: " + mManagedLogins + " managed, " + mUnmanagedLogins + " unmanaged");
	}

	public void addQoeScore(String ssid, String bssid, long time, String type, double linkScore,
			double pingScore, double wifiScore) {
		hotspotLog(TAG, String.format(Locale.US, "qoe,%s,%s,%d,%s,%.3f,%.3f,%.3f", ssid, bssid, time,
				type, linkScore, pingScore, wifiScore));
	}

	/** Peak Wi-Fi send rate seen by the throughput test, in kbit/s. */
	public synchronized long getMaxWiFiTx() {
		return mMaxWiFiTx;
	}

	/** Peak Wi-Fi receive rate seen by the throughput test, in kbit/s. */
	public synchronized long getMaxWiFiRx() {
		return mMaxWiFiRx;
	}

	/**
	 * Starts sampling the Wi-Fi byte counters (all traffic less mobile) every ten seconds.
	 */
	public synchronized void scheduleThroughputTest() {
		if (mThroughputTimer != null) {
			return;
		}
		mLastTx = -1;
		mThroughputTimer = new Timer("throughput", true);
		mThroughputTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sampleThroughput();
			}
		}, 0, THROUGHPUT_SAMPLE_PERIOD);
	}

	public synchronized void cancelThroughputTest() {
		if (mThroughputTimer != null) {
			mThroughputTimer.cancel();
			mThroughputTimer = null;
		}
	}

	private synchronized void sampleThroughput() {
		long now = System.currentTimeMillis();
		long tx = TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
		long rx = TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
		if (mLastTx >= 0 && now > mLastSampleTime) {
			long ms = now - mLastSampleTime;
			mMaxWiFiTx = Math.max(mMaxWiFiTx, (tx - mLastTx) * 8 / ms);
			mMaxWiFiRx = Math.max(mMaxWiFiRx, (rx - mLastRx) * 8 / ms);
		}
		mLastTx = tx;
		mLastRx = rx;
		mLastSampleTime = now;
	}
}
