/*
 * Tests the traffic counts the session reporter writes into the analytics values. Each step sets
 * the device byte counters, asks for an aggregate update, reads the JSON and clears both the
 * analytics values and the reporter's buckets. Mobile counts are deltas since the previous report;
 * during a Wi-Fi session they are deltas from the session's start values, then from the last
 * report, and they stop once the session ends.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;

/**
 * The traffic part of the aggregate report, as the service builds it: the reporter updates the
 * analytics values, and a successful report clears the aggregate buckets.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotSessionReporterTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final AnalyticsReporter mAnalytics = new AnalyticsReporter(mContext);
	/**
	 * The reporter writes into this analytics object, which report() reads and clears.
	 */
	private final HotspotSessionReporter mReporter = new HotspotSessionReporter(mContext, true, mAnalytics);

	/** The device's byte counters since boot, with no policy naming its mobile interfaces. */
	private static void traffic(int mobileRx, int mobileTx, int wifiRx, int wifiTx)
	{
		TrafficStats.setMobileInterfaces(null);
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		ShadowTrafficStats.setTotalRxBytes(mobileRx + wifiRx);
		// Totals include the mobile bytes: traffic(0, 0, 5000, 700) sets totals of 5000 received
		// and 700 sent.
		ShadowTrafficStats.setTotalTxBytes(mobileTx + wifiTx);
	}

	/** One aggregate report that the server accepts. */
	private JSONObject report(boolean cvnDisabled) throws Exception
	{
		mReporter.updateAggregateTrafficStats(cvnDisabled);
		JSONObject json = new JSONObject(mAnalytics.getJSON());
		mAnalytics.clear();
		// Clearing both mirrors a report the server accepted; the deltas expected next are
		// measured from this point.
		mReporter.clearAggregateSessionStats();
		return json;
	}

	@Test
	public void eachMobileReportCarriesTheBytesSinceTheLastOne() throws Exception
	{
		traffic(1000, 100, 0, 0);
		JSONObject first = report(true);
		// The first report counts from zero: all 1000 received and 100 sent mobile bytes.
		assertEquals(1000, first.getLong("srmurx"));
		assertEquals(100, first.getLong("srmutx"));

		traffic(1500, 300, 0, 0);
		JSONObject second = report(true);
		// 1500 - 1000 = 500 received and 300 - 100 = 200 sent since the first report.
		assertEquals(500, second.getLong("srmurx"));
		assertEquals(200, second.getLong("srmutx"));

		// Unchanged counters give zero deltas, not a repeat of the last report.
		JSONObject third = report(true);
		assertEquals(0, third.getLong("srmurx"));
		assertEquals(0, third.getLong("srmutx"));
	}

	@Test
	public void reportsDuringAWifiSessionCountItsBytesOnce() throws Exception
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(mContext.getSystemService(WifiManager.class)).setConnectionInfo(info);
		// A completed supplicant state and a connected Wi-Fi network info set up a live Wi-Fi link
		// for the session.
		shadowOf(mContext.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		traffic(0, 0, 5000, 700);
		// The session's start values are taken here, at 5000 received and 700 sent.
		mReporter.updateSessionStartValues(System.currentTimeMillis(), new SSID("CafeNet".getBytes(StandardCharsets.UTF_8)),
				false, true, true);

		traffic(0, 0, 7000, 900);
		JSONObject first = report(false);
		// 7000 - 5000 = 2000 and 900 - 700 = 200: the first report counts from the session start.
		assertEquals(2000, first.getLong("srorx"));
		assertEquals(200, first.getLong("srotx"));

		traffic(0, 0, 7500, 1000);
		JSONObject second = report(false);
		// 7500 - 7000 = 500 and 1000 - 900 = 100: only bytes since the first report, so none is
		// counted twice.
		assertEquals(500, second.getLong("srorx"));
		assertEquals(100, second.getLong("srotx"));

		mReporter.sessionEnded();
		// After sessionEnded no Wi-Fi bytes are reported, though the counters still read 7500.
		assertEquals(0, report(false).getLong("srorx"));
	}
}
