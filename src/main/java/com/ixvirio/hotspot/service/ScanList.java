package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.SSID;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The networks seen in Wi-Fi scans, one list shared by every ScanList object. By the policy, an
 * entry becomes active once it has been in "scan-list-hysteresis-valid-limit" scans and is dropped
 * after "scan-list-hysteresis-missed-limit" scans in a row without it; a result weaker than the
 * RSSI floor is not kept. The blacklist (by SSID, "blacklist-period" seconds or for good), the
 * network the app inserted and what was measured on each network are kept in preferences.
 */
public class ScanList {
	private static final String TAG = "ScanList";
	private static final String PREFS = "scanlist";
	private static final String BLACKLIST_PREFS = "scanlist-blacklist";
	private static final String HISTORY_PREFS = "scanlist-history";
	private static final String INSERTED = "inserted";
	/** Weight of a new Wi-Fi score in a network's estimated score. */
	private static final double SCORE_WEIGHT = 0.25;

	private static class Record {
		ScanEntry entry;
		int seen;
		int missed;
	}

	private static final Map<String, Record> sRecords = new LinkedHashMap<String, Record>();
	private static HotspotPolicy sPolicy = null;

	private static String key(SSID ssid, String bssid) {
		return ssid.getHexSsid() + "/" + normalize(bssid);
	}

	private static String normalize(String bssid) {
		return (bssid == null) ? null : bssid.replace(":", "").toLowerCase();
	}

	private static Context context() {
		return HotspotService.getInstance().getApplicationContext();
	}

	private static HotspotPolicy policy() {
		return (sPolicy != null) ? sPolicy : HotspotService.getInstance().getHotspotPolicy();
	}

	private static SharedPreferences prefs(String name) {
		return context().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The RSSI floor of the radio control's range, else the policy's "rssi-limit-min".
	 */
	public static int getRssiFloor(Context context) {
		int min = HotspotRadioControl.rssiMin(context);
		return (min != 1) ? min : new HotspotPolicy(context).getValueInteger("rssi-limit-min");
	}

	public void policyUpdated(HotspotPolicy policy) {
		synchronized (ScanList.class) {
			sPolicy = policy;
		}
		updateManagedFlags();
	}

	/**
	 * Takes in a scan: refreshes the entries seen, adds new ones and counts a miss for the others.
	 *
	 * @return the newest result's time in microseconds since the epoch, or -1 without results
	 */
	public long update(List<ScanResult> results) {
		long now = System.currentTimeMillis();
		long bootMicros = (now - SystemClock.elapsedRealtime()) * 1000;
		long newest = -1;
		HotspotPolicy policy = policy();
		int floor = getRssiFloor(context());
		int missedLimit = policy.getValueInteger("scan-list-hysteresis-missed-limit");
		Set<String> configured = configuredNetworks();
		SSID inserted = insertedSsid();
		synchronized (ScanList.class) {
			Set<String> seen = new HashSet<String>();
			for (ScanResult sr : results) {
				SSID ssid = SSID.parse(sr);
				if (ssid == null || sr.level < floor) {
					continue;
				}
				long micros = bootMicros + sr.timestamp;
				newest = Math.max(newest, micros);
				String key = key(ssid, ssid.getBssid());
				if (!seen.add(key)) {
					continue;
				}
				Record r = sRecords.get(key);
				if (r == null) {
					r = new Record();
					r.entry = new ScanEntry(ssid, ssid.getBssid(), sr.capabilities, sr.level, micros / 1000);
					r.entry.setFirstSeen(now);
					r.entry.setInserted(ssid.equals(inserted));
					JSONObject history = history(r.entry.ssid, r.entry.bssid);
					r.entry.setPortal(history.optBoolean("portal", false));
					setFlags(r.entry, configured);
					sRecords.put(key, r);
				} else {
					r.entry.rssi = sr.level;
					r.entry.capabilities = sr.capabilities;
					r.entry.timestamp = micros / 1000;
				}
				r.seen++;
				r.missed = 0;
			}
			for (Iterator<Map.Entry<String, Record>> it = sRecords.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Record> e = it.next();
				if (!seen.contains(e.getKey()) && ++e.getValue().missed >= missedLimit) {
					it.remove();
				}
			}
			applyBlacklist();
		}
		return newest;
	}

	/** The SSIDs (hex) of the networks configured on the device. */
	private static Set<String> configuredNetworks() {
		Set<String> ret = new HashSet<String>();
		try {
			WifiManager wm = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> list = wm.getConfiguredNetworks();
			if (list != null) {
				for (WifiConfiguration cfg : list) {
					if (cfg.SSID != null) {
						ret.add(new SSID(cfg).getHexSsid().toLowerCase());
					}
				}
			}
		} catch (Exception e) {
			hotspotLog(TAG, "cannot read the configured networks: " + e);
		}
		return ret;
	}

	/**
	 * Managed: in the profile database. Preferred: a carrier partner network. Private: configured
	 * on the device by the user, neither managed, preferred nor inserted by the app.
	 */
	private static void setFlags(ScanEntry se, Set<String> configured) {
		HotspotService svc = HotspotService.getInstance();
		try {
			se.setManaged(svc.isInProfileDb(se.ssid));
		} catch (SecurityUnknownException e) {
			se.managed = null;
		}
		se.setPreferred(svc.isCarrierPreferred(se.ssid));
		se.setPrivate(configured.contains(se.ssid.getHexSsid().toLowerCase()) && !se.isManaged()
				&& !se.isPreferred() && !se.inserted);
	}

	/**
	 * Sets the managed, preferred and private flags of every entry again. A holder of the
	 * profile-update lock calls this once the database is written; since the service answers no
	 * profile lookup while the lock is held, the lock is let go for the lookups and taken back.
	 */
	public void updateManagedFlags() {
		Set<String> configured = configuredNetworks();
		HotspotService svc = HotspotService.getInstance();
		boolean held = svc != null && svc.isProfileUpdateRunning();
		if (held) {
			svc.releaseProfileUpdateLock();
		}
		try {
			synchronized (ScanList.class) {
				for (Record r : sRecords.values()) {
					setFlags(r.entry, configured);
				}
			}
		} finally {
			if (held) {
				svc.acquireProfileUpdateLock();
			}
		}
	}

	public void clear() {
		synchronized (ScanList.class) {
			sRecords.clear();
		}
	}

	/**
	 * @return the active entries, best first
	 */
	public List<ScanEntry> getActive() {
		return getActive(0);
	}

	/**
	 * @return the active entries first seen at least minAge ms ago, best first
	 */
	public List<ScanEntry> getActive(long minAge) {
		int validLimit = policy().getValueInteger("scan-list-hysteresis-valid-limit");
		long latest = System.currentTimeMillis() - minAge;
		List<ScanEntry> ret = new ArrayList<ScanEntry>();
		synchronized (ScanList.class) {
			for (Record r : sRecords.values()) {
				if (r.seen >= validLimit && r.entry.getFirstSeen() <= latest) {
					ret.add(r.entry);
				}
			}
		}
		Collections.sort(ret);
		return ret;
	}

	/**
	 * @return the entry of ssid and bssid, the strongest one of ssid when bssid is null; or null
	 */
	public ScanEntry entry(SSID ssid, String bssid) {
		if (bssid == null) {
			return entry(ssid);
		}
		synchronized (ScanList.class) {
			Record r = sRecords.get(key(ssid, bssid));
			return (r == null) ? null : r.entry;
		}
	}

	/**
	 * @return the strongest entry of ssid, or null
	 */
	public ScanEntry entry(SSID ssid) {
		ScanEntry best = null;
		synchronized (ScanList.class) {
			for (Record r : sRecords.values()) {
				if (r.entry.ssid.getHexSsid().equalsIgnoreCase(ssid.getHexSsid())
						&& (best == null || r.entry.rssi > best.rssi)) {
					best = r.entry;
				}
			}
		}
		return best;
	}

	/**
	 * @return true when the access point ssid/bssid is in the scan list
	 */
	public boolean isInScanList(SSID ssid) {
		return entry(ssid, ssid.getBssid()) != null;
	}

	public boolean isInScanList(String bssid) {
		String b = normalize(bssid);
		synchronized (ScanList.class) {
			for (Record r : sRecords.values()) {
				if (r.entry.bssid != null && r.entry.bssid.equals(b)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true when an access point of ssid uses 802.1X (EAP) authentication
	 */
	public boolean isEnterprise(SSID ssid) {
		synchronized (ScanList.class) {
			for (Record r : sRecords.values()) {
				if (r.entry.ssid.getHexSsid().equalsIgnoreCase(ssid.getHexSsid())
						&& r.entry.capabilities != null && r.entry.capabilities.contains("EAP")) {
					return true;
				}
			}
		}
		return false;
	}

	public SSID insertedSsid() {
		String hex = prefs(PREFS).getString(INSERTED, null);
		return (hex == null) ? null : new SSID(hex);
	}

	/** Records ssid as the network the app added to the device's configuration. */
	public void markInserted(SSID ssid) {
		prefs(PREFS).edit().putString(INSERTED, ssid.getHexSsid()).apply();
		synchronized (ScanList.class) {
			for (Record r : sRecords.values()) {
				r.entry.setInserted(r.entry.ssid.getHexSsid().equalsIgnoreCase(ssid.getHexSsid()));
			}
		}
	}

	public void clearInserted() {
		prefs(PREFS).edit().remove(INSERTED).apply();
		synchronized (ScanList.class) {
			for (Record r : sRecords.values()) {
				r.entry.setInserted(false);
			}
		}
	}

	/** Blacklists the network (every access point of ssid) for the policy's "blacklist-period". */
	public void setBlacklisted(SSID ssid, String bssid) {
		long until = System.currentTimeMillis() + policy().getValueInteger("blacklist-period") * 1000L;
		blacklist(ssid, bssid, until);
	}

	public void setBlacklistedPermanently(SSID ssid, String bssid) {
		blacklist(ssid, bssid, -1L);
	}

	private void blacklist(SSID ssid, String bssid, long until) {
		hotspotLog(TAG, "blacklisting " + ssid.fullString() + "/" + bssid + " until " + until);
		prefs(BLACKLIST_PREFS).edit().putLong(ssid.getHexSsid(), until).apply();
		synchronized (ScanList.class) {
			applyBlacklist();
		}
	}

	/** Gives every entry the blacklist state of its SSID. */
	private static void applyBlacklist() {
		HashMap<String, Long> table = blacklistTable();
		long now = System.currentTimeMillis();
		for (Record r : sRecords.values()) {
			r.entry.setBlacklistedUntil(0, now).updateBlackList(table, now);
		}
	}

	private static HashMap<String, Long> blacklistTable() {
		HashMap<String, Long> table = new HashMap<String, Long>();
		for (Map.Entry<String, ?> e : prefs(BLACKLIST_PREFS).getAll().entrySet()) {
			table.put(e.getKey(), (Long) e.getValue());
		}
		return table;
	}

	public boolean isBlacklisted(SSID ssid, String bssid) {
		long until = prefs(BLACKLIST_PREFS).getLong(ssid.getHexSsid(), 0);
		return until < 0 || until >= System.currentTimeMillis();
	}

	public boolean isPermanentlyBlacklisted(SSID ssid, String bssid) {
		return prefs(BLACKLIST_PREFS).getLong(ssid.getHexSsid(), 0) < 0;
	}

	public void clearBlacklist(SSID ssid, String bssid) {
		prefs(BLACKLIST_PREFS).edit().remove(ssid.getHexSsid()).apply();
		synchronized (ScanList.class) {
			applyBlacklist();
		}
	}

	/**
	 * Clears the whole blacklist, permanent entries too.
	 *
	 * @return true when something was blacklisted
	 */
	public boolean clearBlacklist() {
		SharedPreferences sp = prefs(BLACKLIST_PREFS);
		boolean any = !sp.getAll().isEmpty();
		sp.edit().clear().apply();
		synchronized (ScanList.class) {
			applyBlacklist();
		}
		return any;
	}

	public void clearExpiredBlacklisting() {
		long now = System.currentTimeMillis();
		SharedPreferences.Editor edit = prefs(BLACKLIST_PREFS).edit();
		for (Map.Entry<String, Long> e : blacklistTable().entrySet()) {
			if (e.getValue() > 0 && e.getValue() < now) {
				edit.remove(e.getKey());
			}
		}
		edit.apply();
	}

	/** Keeps the first-seen time of se in the list's entry of the same access point. */
	public void updateFirstSeen(ScanEntry se) {
		ScanEntry e = entry(se.ssid, se.bssid);
		if (e != null && e != se) {
			e.setFirstSeen(se.getFirstSeen());
		}
	}

	/** What was measured on a network; "score" is its estimated Wi-Fi score. */
	private static JSONObject history(SSID ssid, String bssid) {
		try {
			return new JSONObject(prefs(HISTORY_PREFS).getString(key(ssid, bssid), "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static void saveHistory(SSID ssid, String bssid, JSONObject h) {
		prefs(HISTORY_PREFS).edit().putString(key(ssid, bssid), h.toString()).apply();
	}

	/**
	 * @return the network's Wi-Fi score averaged over the earlier measurements, newest weighing a
	 *         quarter; -1 when never measured
	 */
	public double estimatedScore(SSID ssid, String bssid) {
		return history(ssid, bssid).optDouble("score", -1.0);
	}

	public void updateScores(SSID ssid, String bssid, double congestion, double bandwidth,
			double bandwidthScore, double wifiScore) {
		JSONObject h = history(ssid, bssid);
		double old = h.optDouble("score", -1.0);
		try {
			h.put("score", (old < 0) ? wifiScore : old + SCORE_WEIGHT * (wifiScore - old));
			h.put("congestion", congestion).put("bandwidth", bandwidth).put("bandwidth-score", bandwidthScore);
		} catch (Exception e) {
			hotspotLog(TAG, "cannot record the scores: " + e);
		}
		saveHistory(ssid, bssid, h);
	}

	/** Records the LTE score measured while on this network. */
	public void updateLteScore(SSID ssid, String bssid, double lteScore) {
		record(ssid, bssid, "lte-score", lteScore);
	}

	/** Keeps the highest receive and send rates (kbit/s) seen on the network. */
	public void updatePeakDataRates(SSID ssid, String bssid, double rx, double tx) {
		JSONObject h = history(ssid, bssid);
		try {
			h.put("peak-rx", Math.max(rx, h.optDouble("peak-rx", 0))).put("peak-tx", Math.max(tx, h.optDouble("peak-tx", 0)));
		} catch (Exception e) {
			hotspotLog(TAG, "cannot record the rates: " + e);
		}
		saveHistory(ssid, bssid, h);
	}

	public void setLastConnect(SSID ssid, String bssid) {
		record(ssid, bssid, "last-connect", System.currentTimeMillis());
	}

	/** Marks the network as having a captive portal, now and when it is seen again. */
	public void setPortal(SSID ssid, String bssid) {
		record(ssid, bssid, "portal", true);
		ScanEntry e = entry(ssid, bssid);
		if (e != null) {
			e.setPortal(true);
		}
	}

	private static void record(SSID ssid, String bssid, String name, Object value) {
		try {
			saveHistory(ssid, bssid, history(ssid, bssid).put(name, value));
		} catch (Exception e) {
			hotspotLog(TAG, "cannot record " + name + ": " + e);
		}
	}
}
