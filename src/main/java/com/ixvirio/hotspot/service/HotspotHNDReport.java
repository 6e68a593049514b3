package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.AnalyticsReporter;

/**
 * The hotspot network detection (HND) part of the aggregate report: counters of what became of
 * the HND offers, and the network last offered, so that a connection to it can be counted. The
 * counters go into the analytics report under their "nd" keys and are cleared once a report has
 * been sent.
 */
public class HotspotHNDReport {

	private static final String PREFS = "hnd-report";
	private static final String HND_SSID = "hnd-ssid";

	/** Counter name, then its analytics key. */
	private static final String[][] KEYS = {
		{ "notification-shown", "ndnts" },
		{ "notification-tapped", "ndntt" },
		{ "answer-yes", "ndnty" },
		{ "answer-no", "ndntn" },
		{ "answer-later", "ndntl" },
		{ "hnd-connections", "ndccnt" },
	};

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized void incCounter(Context context, String name) {
		SharedPreferences p = prefs(context);
		p.edit().putLong(name, p.getLong(name, 0) + 1).apply();
	}

	/** Clears the counters; the offered network stays. */
	public static synchronized void clearHndCounters(Context context) {
		SharedPreferences.Editor e = prefs(context).edit();
		for (String[] k : KEYS) {
			e.remove(k[0]);
		}
		e.apply();
	}

	/** Records the network (hex SSID) the HND flow offered. */
	static void setHndSsid(Context context, String hexSsid) {
		prefs(context).edit().putString(HND_SSID, hexSsid).apply();
	}

	public static String getHndSsid(Context context) {
		return prefs(context).getString(HND_SSID, null);
	}

	public static void clearNetwork(Context context) {
		prefs(context).edit().remove(HND_SSID).apply();
	}

	/** Puts the counters into the analytics report. */
	public static synchronized void updateHndAggregateReport(Context context) {
		SharedPreferences p = prefs(context);
		AnalyticsReporter ar = new AnalyticsReporter(context);
		for (String[] k : KEYS) {
			if (p.contains(k[0])) {
				ar.setValue(k[1], p.getLong(k[0], 0));
			}
		}
	}
}
