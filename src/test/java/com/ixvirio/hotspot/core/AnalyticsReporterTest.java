/*
 * Shows that two AnalyticsReporter instances on one context write into one shared report: values
 * set, incremented or zero-filled through either appear in the other's JSON, and clearing through
 * one empties it for both.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest
{
	@Test
	public void instancesShareTheReportUntilCleared() throws Exception
	{
		Context c = RuntimeEnvironment.getApplication();
		AnalyticsReporter service = new AnalyticsReporter(c);
		AnalyticsReporter settings = new AnalyticsReporter(c);
		service.setValue("mode", 2L);
		service.incValue("ltemg");
		// ltemg ends at 2 because both instances increment the same key.
		settings.incValue("ltemg");
		settings.settingPressed("auto_connect", false);
		// mode already holds 2 and keeps it; only the absent rctua is set to 0, giving four keys
		// in all.
		service.setToZeroIfNotPresent("mode", "rctua");

		JSONObject json = new JSONObject(service.getJSON());
		assertEquals(2, json.getLong("mode"));
		assertEquals(2, json.getLong("ltemg"));
		assertEquals(0, json.getLong("auto_connect"));
		assertEquals(0, json.getLong("rctua"));
		assertEquals(4, json.length());

		settings.clear();
		assertEquals("{}", service.getJSON());
	}
}
