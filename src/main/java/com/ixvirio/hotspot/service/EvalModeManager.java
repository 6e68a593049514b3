/*
 * Each public method builds a row with event, which sets type, time, preference, SSID, CVN and
 * bearer, adds its own columns, and hands it to record, which inserts it and then broadcasts.
 * decision and systemChange take the current time and the last recorded decision's preference from
 * lastPreference; processReason alone takes both from its caller, so its rows are where new
 * preferences enter the table. sLoggedInSsid is static state shared by all calls:
 * processHotspotAction sets or clears it, a DISCONNECTED network state clears it, and event reads
 * it to mark CVN.
 */
package com.ixvirio.hotspot.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.ixvirio.evalmode.EvalEventData;
import com.ixvirio.evalmode.EvalProvider;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;
import java.util.Map;

/**
 * Records what the service decides and sees as eval-mode events in EvalProvider, then tells the
 * eval screens with an EvalUpdate broadcast. The callers check that eval mode is enabled before
 * calling. Failures are logged and never thrown back to them.
 */
public class EvalModeManager {
	private static final String TAG = "EvalModeManager";

	/**
	 * Both broadcasts are limited to this app's package with setPackage.
	 */
	public static final String ACTION_EVAL_UPDATE = "com.ixvirio.hotspot.EvalModeManager.EvalUpdate";
	public static final String ACTION_EVAL_SCANNING = "com.ixvirio.hotspot.EvalModeManager.EvalScanning";
	public static final String EXTRA_MSG_TYPE = "eval-msg-type";
	public static final String EXTRA_SCANNING_STARTED = "eval-scanning-started";

	/** The preference recorded on events until a decision has carried one: the middle, "best". */
	private static final double BALANCED_PREFERENCE = 0.5;

	// Indexed by the Blackhole STATE_* and ACTION_* values.
	private static final String[] BHA_STATES = { "Inactive", "Idle", "Measuring traffic",
			"Warning user", "Active" };
	/**
	 * Indexed by the value of a Blackhole outcome; a value outside the table is reported as the
	 * kind and number.
	 */
	private static final String[] BHA_ACTIONS = { "Warning dismissed", "User ignored",
			"User disconnected", "User ignored, remembered", "User disconnected, remembered",
			"Ignored", "Traffic sufficient", "Traffic insufficient" };
	/**
	 * Indexed by the WifiManager WIFI_STATE_* values, 0 for disabling up to 4 for unknown.
	 */
	private static final String[] WIFI_STATES = { "Disabling", "Disabled", "Enabling", "Enabled",
			"Unknown" };

	/**
	 * Action names missing here are recorded as they are, through actionText.
	 */
	private static final Map<String, String> ACTION_TEXT = new HashMap<String, String>();
	static {
		ACTION_TEXT.put("BLACKLISTING_INM", "Failed to associate; network blacklisted");
		ACTION_TEXT.put("BLACKLISTING_HS", "Network blacklisted by the hotspot service");
		ACTION_TEXT.put("LOGIN_STARTED", "Login started");
		ACTION_TEXT.put("LOGIN_FAILED", "Login failed");
		ACTION_TEXT.put("LOGIN_SUCCESSFUL", "Login successful");
		ACTION_TEXT.put("LOGIN_NONE_REQUIRED", "No login required");
		ACTION_TEXT.put("LOGIN_NO_ACCOUNT", "No account for this network");
		ACTION_TEXT.put("LOGIN_NEED_TC_ACCEPT", "Terms and conditions need accepting");
	}

	/** Hex SSID the service is logged in to, as its login outcomes report; null when none. */
	private static String sLoggedInSsid = null;

	/**
	 * The connPref passed here is what lastPreference later returns for the events that follow.
	 */
	public static void processReason(Context ctx, EvalModeReason reason, SSID ssid, long time, double connPref) {
		ContentValues v = event(ctx, EvalEventData.EVAL_MSG_TYPE_DECISION, ssid, time, connPref);
		v.put(EvalProvider.COL_DECISION, reason.decision);
		v.put(EvalProvider.COL_REASON, reason.reason);
		record(ctx, v);
	}

	public static void processBlackhole(String kind, int value, Context ctx) {
		// Only "BHA_STATE_CHANGE" picks the state names; any other kind picks the outcome names.
		// For example, a state change with value 2 gives "Measuring traffic", while an outcome of
		// 9 gives the kind followed by " 9".
		boolean state = "BHA_STATE_CHANGE".equals(kind);
		String[] names = state ? BHA_STATES : BHA_ACTIONS;
		decision(ctx, state ? "Blackhole state" : "Blackhole outcome",
				value >= 0 && value < names.length ? names[value] : kind + " " + value, currentSsid(ctx));
	}

	public static void processFeatureAction(String action, SSID ssid, Context ctx) {
		decision(ctx, "Blacklisted", actionText(action), ssid);
	}

	public static void processHotspotAction(String action, SSID ssid, Context ctx) {
		// Set before decision runs, so the login event itself carries CVN 1; any other action, or
		// a null ssid, clears it, so "LOGIN_FAILED" marks no network as logged in.
		sLoggedInSsid = (ssid != null && ("LOGIN_SUCCESSFUL".equals(action) || "LOGIN_NONE_REQUIRED".equals(action)))
				? ssid.getHexSsid() : null;
		decision(ctx, "Hotspot login", actionText(action), ssid);
	}

	public static void processOsNetworkInfo(NetworkInfo.DetailedState state, Context ctx) {
		// Only DISCONNECTED clears the login; other states keep it.
		if (state == NetworkInfo.DetailedState.DISCONNECTED) {
			sLoggedInSsid = null;
		}
		systemChange(ctx, "Wi-Fi network state", state.toString());
	}

	public static void processWifiOnOff(int state, Context ctx) {
		// A state outside 0 to 4 is recorded as "Unknown".
		systemChange(ctx, "Wi-Fi radio",
				state >= 0 && state < WIFI_STATES.length ? WIFI_STATES[state] : WIFI_STATES[WifiManager.WIFI_STATE_UNKNOWN]);
	}

	public static void addMobileStatsEvent(Context ctx, String netType, double qoe, double rate) {
		// Passing no SSID leaves the SSID and CVN columns out of mobile rows.
		ContentValues v = event(ctx, EvalEventData.EVAL_MSG_TYPE_MOBILE_STATS, null, System.currentTimeMillis(), lastPreference(ctx));
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator column is null when there is no TelephonyManager.
		v.put(EvalProvider.COL_OPERATOR, tm == null ? null : tm.getNetworkOperatorName());
		v.put(EvalProvider.COL_PROTOCOL, netType);
		v.put(EvalProvider.COL_SIGNAL, qoe);
		v.put(EvalProvider.COL_THROUGHPUT, rate);
		record(ctx, v);
	}

	public static void addWifiStatsEvent(Context ctx, SSID ssid, double qoe, double rate) {
		ContentValues v = event(ctx, EvalEventData.EVAL_MSG_TYPE_WIFI_STATS, ssid, System.currentTimeMillis(), lastPreference(ctx));
		v.put(EvalProvider.COL_SIGNAL, qoe);
		v.put(EvalProvider.COL_THROUGHPUT, rate);
		record(ctx, v);
	}

	/** Tells the eval screens that the scan list task started (true) or stopped. */
	public static void reportScanning(Context ctx, boolean started) {
		// Only a broadcast; nothing is written to EvalProvider.
		Intent i = new Intent(ACTION_EVAL_SCANNING);
		i.putExtra(EXTRA_SCANNING_STARTED, started);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	private static String actionText(String action) {
		String text = ACTION_TEXT.get(action);
		return text == null ? action : text;
	}

	private static void decision(Context ctx, String decision, String reason, SSID ssid) {
		ContentValues v = event(ctx, EvalEventData.EVAL_MSG_TYPE_DECISION, ssid, System.currentTimeMillis(), lastPreference(ctx));
		v.put(EvalProvider.COL_DECISION, decision);
		v.put(EvalProvider.COL_REASON, reason);
		record(ctx, v);
	}

	private static void systemChange(Context ctx, String intent, String desc) {
		ContentValues v = event(ctx, EvalEventData.EVAL_MSG_TYPE_SYSTEM_CHANGE, currentSsid(ctx), System.currentTimeMillis(), lastPreference(ctx));
		v.put(EvalProvider.COL_SYSTEM_INTENT, intent);
		v.put(EvalProvider.COL_SYSTEM_DESC, desc);
		record(ctx, v);
	}

	/** The fields every event carries, with the bearer active now. */
	private static ContentValues event(Context ctx, int type, SSID ssid, long time, double connPref) {
		ContentValues v = new ContentValues();
		v.put(EvalProvider.COL_TYPE, type);
		v.put(EvalProvider.COL_TIME, time);
		v.put(EvalProvider.COL_CONN_PREF, connPref);
		if (ssid != null) {
			v.put(EvalProvider.COL_SSID, ssid.getReadableSsid());
			// CVN is 1 only when the hex SSID matches the logged-in one regardless of case; with
			// no login, equalsIgnoreCase(null) gives false and so 0.
			v.put(EvalProvider.COL_CVN, ssid.getHexSsid() != null && ssid.getHexSsid().equalsIgnoreCase(sLoggedInSsid) ? 1 : 0);
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				// The bearer column stays unset when no network is connected; a type other than
				// Wi-Fi or mobile is recorded by its type name.
				v.put(EvalProvider.COL_BEARER, ni.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi"
						: ni.getType() == ConnectivityManager.TYPE_MOBILE ? "Cellular" : ni.getTypeName());
			}
		} catch (Exception e) {
			// A failure here only drops the bearer; the event is still recorded.
			Hotspot.hotspotLog(TAG, "no active network info: " + e.toString());
		}
		return v;
	}

	private static void record(Context ctx, ContentValues v) {
		try {
			// Inserting before broadcasting lets a screen that queries on the broadcast find the
			// new row.
			ctx.getContentResolver().insert(EvalProvider.CONTENT_URI, v);
			Intent i = new Intent(ACTION_EVAL_UPDATE);
			i.putExtra(EXTRA_MSG_TYPE, v.getAsInteger(EvalProvider.COL_TYPE));
			i.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(i);
		} catch (Exception e) {
			// Any failure, the insert included, is logged, and then no broadcast is sent.
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	private static SSID currentSsid(Context ctx) {
		try {
			return SSID.getCurrentSSID(ctx);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "no current ssid: " + e.toString());
			// A null SSID makes event leave the SSID and CVN columns out.
			return null;
		}
	}

	/** The connectivity preference the latest decision carried. */
	private static double lastPreference(Context ctx) {
		Cursor c = null;
		try {
			// Asks for one row, the decision with the highest COL_ID, which is the one most
			// recently inserted.
			c = ctx.getContentResolver().query(EvalProvider.CONTENT_URI.buildUpon()
					.appendQueryParameter(EvalProvider.PARAM_LIMIT, "1").build(),
					new String[] { EvalProvider.COL_CONN_PREF }, EvalProvider.COL_TYPE + " = ?",
					new String[] { String.valueOf(EvalEventData.EVAL_MSG_TYPE_DECISION) }, EvalProvider.COL_ID + " DESC");
			if (c != null && c.moveToFirst()) {
				return c.getDouble(0);
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "no preference: " + e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Used when no decision has been recorded yet or the query fails.
		return BALANCED_PREFERENCE;
	}
}
