/*
 * Verifies that HotspotHNDReport's counters reach the AnalyticsReporter JSON once
 * updateHndAggregateReport runs, and that clearing them leaves the stored SSID alone. Two
 * notification-shown increments appear as ndnts 2, and one hnd-connections increment appears as
 * ndccnt 1. The stored SSID adds no key, so the report holds exactly two.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.ixvirio.hotspot.core.AnalyticsReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotHNDReportTest {

	@Test
	public void countersGoIntoTheReportUntilCleared() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		HotspotHNDReport.incCounter(c, "notification-shown");
		HotspotHNDReport.incCounter(c, "notification-shown");
		HotspotHNDReport.incCounter(c, "hnd-connections");
		HotspotHNDReport.setHndSsid(c, "6161");
		HotspotHNDReport.updateHndAggregateReport(c);
		JSONObject json = new JSONObject(new AnalyticsReporter(c).getJSON());
		assertEquals(2, json.getLong("ndnts"));
		assertEquals(1, json.getLong("ndccnt"));
		assertEquals(2, json.length());

		// After a sent report: the counters start again, the offered network stays.
		new AnalyticsReporter(c).clear();
		HotspotHNDReport.clearHndCounters(c);
		HotspotHNDReport.updateHndAggregateReport(c);
		assertFalse(new JSONObject(new AnalyticsReporter(c).getJSON()).has("ndnts"));
		assertEquals("6161", HotspotHNDReport.getHndSsid(c));
	}
}
