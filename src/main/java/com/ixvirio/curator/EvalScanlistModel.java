package com.ixvirio.curator;

import android.content.Context;

import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.service.ScanEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service's current scan list as one row per network for the eval status page. The
 * strongest AP of a network makes the row and its other APs go into the row's bssids; rows are
 * in EvalScanlistData order (connected, then CVN, then signal).
 */
public class EvalScanlistModel {
	private final Context mContext;
	private List<EvalScanlistData> mRows = new ArrayList<EvalScanlistData>();

	public EvalScanlistModel(Context ctx) {
		mContext = ctx;
	}

	public void scanlistChanged(Modelable view) {
		HotspotConnectivityActions actions = HotspotConnectivityActions.getInstance();
		List<ScanEntry> entries = new ArrayList<ScanEntry>(actions.getCurrentScanList());
		Collections.sort(entries, (a, b) -> b.rssi - a.rssi);
		Map<String, EvalScanlistData> networks = new LinkedHashMap<String, EvalScanlistData>();
		for (ScanEntry e : entries) {
			String ssid = e.ssid.getReadableSsid();
			boolean secure = Boolean.TRUE.equals(e.ssid.secure());
			EvalScanlistData ap = new EvalScanlistData(ssid, e.bssid, actions.getWifiBars(e.rssi), ssid,
					mContext.getString(R.string.eval_scan_line, e.rssi,
							mContext.getString(secure ? R.string.eval_scan_secure : R.string.eval_scan_open)),
					null, e.isBlacklisted(), e.isManaged(), secure, e.rssi);
			EvalScanlistData row = networks.get(ssid);
			if (row == null) {
				networks.put(ssid, ap);
			} else {
				row.bssids.put(ap.bssid, ap);
			}
		}
		List<EvalScanlistData> rows = new ArrayList<EvalScanlistData>(networks.values());
		for (EvalScanlistData row : rows) {
			row.detail = mContext.getString(row.isConnected() ? R.string.eval_scan_connected
					: row.blacklisted ? R.string.eval_scan_blacklisted
					: row.isInCVN ? R.string.eval_scan_cvn : R.string.eval_scan_not_cvn);
		}
		Collections.sort(rows);
		mRows = rows;
		view.update(EvalModel.EVAL_SCANLIST);
	}

	public int size() {
		return mRows.size();
	}

	public EvalScanlistData get(int position) {
		return mRows.get(position);
	}
}
