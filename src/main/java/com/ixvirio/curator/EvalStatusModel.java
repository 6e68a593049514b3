/*
 * Keeps three EvalStatusData rows in the inherited mData array, one at each of the GENERAL_LOC,
 * CELLULAR_LOC and WIFI_LOC slots, which EvalStatusAdapter reads by position. statusChanged builds
 * placeholder rows once, then overwrites their fields in place from up to three provider lookups:
 * the single newest event of any type for the general row, and the newest mobile and Wi-Fi stats
 * events for the other two. A lookup that finds nothing leaves its row as it was.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.ixvirio.evalmode.EvalEventData;
import com.ixvirio.evalmode.EvalProviderHelper;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.List;

/**
 * Model behind the eval status page: a general row (connection preference and active bearer), a
 * mobile row and a Wi-Fi row, filled from the latest events of the eval log. Rows keep their
 * "waiting for first update" state until the log holds a matching event.
 */
public class EvalStatusModel extends EvalModel {
	private static final String TAG = "EvalStatusModel";

	static final int GENERAL_LOC = 0;
	static final int CELLULAR_LOC = 1;
	static final int WIFI_LOC = 2;

	public EvalStatusModel() {
		// Sized to the three *_LOC indexes.
		mData = new EvalStatusData[3];
	}

	/** The row at position, or null before the first statusChanged. */
	EvalStatusData get(int position) {
		return mData[position];
	}

	/**
	 * Rereads the latest events and tells the view. The rows are built on the first call, which
	 * also sets the model context from ctx.
	 */
	public void statusChanged(Context ctx, Modelable view) {
		try {
			// A null ctx keeps whatever context an earlier call stored; the application context is
			// kept so the model does not hold on to the calling activity.
			if (ctx != null) {
				mContext = ctx.getApplicationContext();
			}
			// initRows fills all three slots together, so checking the general slot alone is
			// enough.
			if (mData[GENERAL_LOC] == null) {
				initRows();
			}
			// Only the newest event, whatever its type, feeds the general row, so its bearer,
			// preference and CVN flag all come from that one event.
			List<EvalEventData> latest = EvalProviderHelper.getLatestEvents(mContext, 1);
			if (latest != null && !latest.isEmpty()) {
				populateGeneral(latest.get(0));
			}
			EvalEventData mobile = EvalProviderHelper.getLatestMobileStatus(mContext);
			if (mobile != null) {
				populateCellular(mobile);
			}
			EvalEventData wifi = EvalProviderHelper.getLatestWifiStatus(mContext);
			if (wifi != null) {
				populateWifi(wifi);
			}
			// The view is told even when no event was found, so it draws the placeholder rows.
			view.update(EVAL_STATUS);
		} catch (Exception e) {
			// Any failure, from the provider or a resource lookup, is logged and the view is not
			// told.
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	private int colour(int id) {
		return ContextCompat.getColor(mContext, id);
	}

	private String text(int id) {
		return mContext.getString(id);
	}

	private void initRows() {
		int light = colour(R.color.eval_light_grey);
		int dim = colour(R.color.eval_dark_grey);
		int white = colour(R.color.eval_lightest_grey);
		String waiting = text(R.string.eval_label_waiting);
		String quality = text(R.string.eval_label_quality) + ": " + text(R.string.eval_label_unknown);
		String traffic = text(R.string.eval_label_traffic_avg) + ": " + text(R.string.eval_label_unknown);
		String general = text(R.string.eval_label_general);
		// The general row has imageType 0 and conType 3; its picture comes from imageId, set next
		// from a neutral 0.5, which lies in the middle band that populateGeneral maps to the best
		// text.
		mData[GENERAL_LOC] = new EvalStatusData(0, 0, general, null, null, null, null,
				general + " - " + waiting, null, dim, dim, light, dim, white, 3, false, false);
		mData[GENERAL_LOC].imageId = convertPreferenceToImage(0.5);
		// The mobile and Wi-Fi rows pass their icon constant as both imageType and conType, and
		// use fixed English labels rather than resources.
		mData[CELLULAR_LOC] = new EvalStatusData(MOBILE_ICON, 0, "Mobile", quality, traffic, null, null,
				"Mobile - " + waiting, text(R.string.eval_label_inactive), dim, dim, light, dim, white,
				MOBILE_ICON, false, false);
		mData[WIFI_LOC] = new EvalStatusData(WIFI_ICON, 0, "Wi-Fi", quality, traffic, null, null,
				"Wi-Fi - " + waiting, text(R.string.eval_label_inactive), dim, dim, light, dim, white,
				WIFI_ICON, false, false);
	}

	/** Preference of the latest decision and the bearer active at the latest event. */
	private void populateGeneral(EvalEventData event) {
		EvalStatusData row = mData[GENERAL_LOC];
		boolean onWifi = "WiFi".equalsIgnoreCase(event.bearer);
		boolean onMobile = "Cellular".equalsIgnoreCase(event.bearer);
		double pref = event.evalConnPref;
		// A null title hides the waiting line, because the adapter hides null texts.
		row.title = null;
		row.imageId = convertPreferenceToImage(pref);
		// Below 0.33 gives the Wi-Fi text, above 0.67 the cellular text, and anything else,
		// including exactly 0.33 or 0.67, the best text; for example 0.2 gives Wi-Fi and 0.5 gives
		// best.
		row.line1 = text(R.string.eval_label_preference) + ": " + text(pref < 0.33 ? R.string.eval_wifi_text
				: pref > 0.67 ? R.string.eval_cellular_text : R.string.eval_best_text);
		// Bearer checks ignore case; a null bearer or any other value counts as disconnected.
		row.detail = onWifi ? text(event.isCvn ? R.string.eval_label_connected_to_cvn : R.string.eval_label_connected)
				: onMobile ? "Mobile" : text(R.string.eval_label_disconnected);
		row.detail2 = onWifi ? event.evalSsid : null;
		row.detailColour = colour(onWifi || onMobile ? R.color.eval_green : R.color.eval_dark_grey);
		// isConnected is true only on Wi-Fi, even though detail turns green for mobile too.
		row.isConnected = onWifi;
		row.isInCvn = event.isCvn;
	}

	private void populateCellular(EvalEventData event) {
		EvalStatusData row = mData[CELLULAR_LOC];
		boolean active = "Cellular".equalsIgnoreCase(event.bearer);
		row.title = null;
		// A missing operator shows the unknown label in angle brackets; a missing protocol leaves
		// detail2 null, which hides that line.
		row.detail = event.operatorName == null ? "<" + text(R.string.eval_label_unknown) + ">" : event.operatorName;
		row.detail2 = event.mobileProtocol == null ? null : "(" + event.mobileProtocol + ")";
		row.connection = text(active ? R.string.eval_label_active : R.string.eval_label_inactive);
		row.connectionColour = colour(active ? R.color.eval_green : R.color.eval_dark_grey);
		row.detailColour = colour(active ? R.color.eval_mobile : R.color.eval_dark_grey);
		row.isConnected = active;
		// The inherited setter gets this row's slot, so it writes into the mobile row.
		setCellularQoS(event.signalStrength, event.throughput, CELLULAR_LOC);
	}

	private void populateWifi(EvalEventData event) {
		EvalStatusData row = mData[WIFI_LOC];
		boolean active = "WiFi".equalsIgnoreCase(event.bearer);
		row.title = null;
		row.detail = event.evalSsid;
		row.detail2 = null;
		row.connection = text(!active ? R.string.eval_label_disconnected
				: event.isCvn ? R.string.eval_label_connected_to_cvn : R.string.eval_label_connected);
		row.connectionColour = colour(active ? R.color.eval_green : R.color.eval_dark_grey);
		row.detailColour = colour(active ? R.color.eval_wifi : R.color.eval_dark_grey);
		row.isConnected = active;
		// Copied even when Wi-Fi is not the active bearer.
		row.isInCvn = event.isCvn;
		setWifiQoS(event.signalStrength, event.throughput, WIFI_LOC);
	}
}
