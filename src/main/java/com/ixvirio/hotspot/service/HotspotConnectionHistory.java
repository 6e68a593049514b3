package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;

/**
 * The access points the device has connected to, with where they are, so that radio control can
 * turn Wi-Fi on near a known hotspot (trigger 7) and off away from all of them. Entries last
 * "connection-history-lifetime" seconds after their last connection; a location counts when its
 * accuracy is within "gps-min-accuracy" metres and it is younger than
 * "connection-history-location-max-age" seconds; "near" is within "connection-history-radius"
 * metres.
 */
public class HotspotConnectionHistory {
	private static final String TAG = "HotspotConnectionHistory";
	private static final String DATABASE_NAME = "connection_history.db";
	private static final String HISTORY_TABLE = "history";
	private static final String META_TABLE = "meta";

	// The (bssid, ssid) key needs an exact match on both; ssid is the readable SSID.
	private static final String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE
			+ " (" + "bssid CHAR(12), " + "ssid VARCHAR(64), " + "security TEXT, " + "lat REAL, "
			+ "lon REAL, " + "acc REAL, " + "fix_time BIGINT, " + "connections INTEGER NOT NULL DEFAULT 0, "
			+ "last_seen BIGINT, " + "PRIMARY KEY (bssid, ssid));";
	private static final String CREATE_META_TABLE = "CREATE TABLE IF NOT EXISTS " + META_TABLE
			+ " (" + "device_id TEXT);";

	private static final String[] COLUMNS = { "bssid", "ssid", "security", "lat", "lon", "acc", "fix_time" };

	private static final String PREFS = "hotspotservice";
	private static final String ATTEMPT = "history-wifi-enable-attempt";
	private static final String BACKOFF = "history-wifi-enable-backoff";
	private static final String BAD_LOCATION = "history-unacceptable-location-until";

	private static volatile boolean sLocationUpdateInProgress = false;

	private final Context mContext;
	private final String mDeviceId;
	private SQLiteDatabase mDB = null;
	private int mCapacity;
	private final int mSecurityCapacity;
	private boolean mDisabled;
	private String mCurrentBssid = null;

	/**
	 * An access point of the history.
	 */
	public static class HotspotLocation {
		public String mBssid;
		public String mSsid;
		/** The capabilities of the access point, e.g. "[WPA2-PSK-CCMP][ESS]"; empty when unknown. */
		public String mSecurity;
		private Location mLocation;

		public Location getLocation() {
			return mLocation;
		}

		public boolean isEmpty() {
			return mBssid == null || mSsid == null;
		}
	}

	/**
	 * @param capacity the most entries kept; the least recently connected go first
	 * @param securityCapacity the most entries of known security kept
	 * @param disabled start disabled
	 * @param fresh start from an empty history
	 * @param deviceId the device the history belongs to; one recorded for another is dropped
	 */
	public HotspotConnectionHistory(int capacity, int securityCapacity, boolean disabled, boolean fresh,
			String deviceId) {
		mContext = HotspotService.getInstance().getApplicationContext();
		mCapacity = capacity;
		mSecurityCapacity = securityCapacity;
		mDisabled = disabled;
		mDeviceId = (deviceId == null) ? "" : deviceId;
		reopen(fresh);
	}

	private static HotspotPolicy policy() {
		return HotspotService.getInstance().getHotspotPolicy();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void removeDatabase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}

	public synchronized void removeDatabase() {
		close();
		removeDatabase(mContext);
	}

	/**
	 * Opens the history again, empty when fresh.
	 */
	public synchronized void reopen(boolean fresh) {
		close();
		if (fresh) {
			removeDatabase(mContext);
		}
		try {
			File f = mContext.getDatabasePath(DATABASE_NAME);
			f.getParentFile().mkdirs();
			mDB = SQLiteDatabase.openOrCreateDatabase(f, null);
			mDB.execSQL(CREATE_HISTORY_TABLE);
			mDB.execSQL(CREATE_META_TABLE);
			String owner = DatabaseUtils.stringForQuery(mDB, "SELECT ifnull(max(device_id), '') FROM " + META_TABLE, null);
			if (!owner.equals(mDeviceId)) {
				mDB.delete(HISTORY_TABLE, null, null);
				mDB.delete(META_TABLE, null, null);
				ContentValues cv = new ContentValues();
				cv.put("device_id", mDeviceId);
				mDB.insert(META_TABLE, null, cv);
			}
		} catch (Exception e) {
			hotspotLog(TAG, "cannot open the connection history: " + e);
			close();
		}
	}

	public synchronized void close() {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	public boolean isDisabled() {
		return mDisabled;
	}

	public void setDisabled(boolean disabled) {
		mDisabled = disabled;
	}

	public int getCapacity() {
		return mCapacity;
	}

	public synchronized void setCapacity(int capacity) {
		mCapacity = capacity;
		trim();
	}

	public String getCurrentBssid() {
		return mCurrentBssid;
	}

	public void setCurrentBssid(String bssid) {
		mCurrentBssid = bssid;
	}

	private long count(String where) {
		return (mDB == null) ? 0 : DatabaseUtils.queryNumEntries(mDB, HISTORY_TABLE, where);
	}

	/** The number of entries. */
	public synchronized int currentCapacity() {
		return (int) count(null);
	}

	/** The number of entries whose security is known. */
	public synchronized int currentCapacityWithSecurity() {
		return (int) count("security IS NOT NULL AND security != ''");
	}

	public synchronized boolean isEmpty() {
		return count(null) == 0;
	}

	private static String[] key(String bssid, String ssid) {
		return new String[] { bssid, ssid };
	}

	public synchronized HotspotLocation fetchHistoryEntry(String bssid, String ssid) {
		if (mDB == null || bssid == null || ssid == null) {
			return null;
		}
		try (Cursor cur = mDB.query(HISTORY_TABLE, COLUMNS, "bssid = ? AND ssid = ?", key(bssid, ssid),
				null, null, null)) {
			return cur.moveToFirst() ? entry(cur) : null;
		}
	}

	private static HotspotLocation entry(Cursor cur) {
		HotspotLocation hsl = new HotspotLocation();
		hsl.mBssid = cur.getString(0);
		hsl.mSsid = cur.getString(1);
		hsl.mSecurity = cur.isNull(2) ? "" : cur.getString(2);
		if (!cur.isNull(3) && !cur.isNull(4)) {
			hsl.mLocation = new Location(TAG);
			hsl.mLocation.setLatitude(cur.getDouble(3));
			hsl.mLocation.setLongitude(cur.getDouble(4));
			hsl.mLocation.setAccuracy(cur.getFloat(5));
			hsl.mLocation.setTime(cur.getLong(6));
		}
		return hsl;
	}

	public synchronized HotspotLocation addHistoryEntry(String bssid, String ssid, String security, long time) {
		if (mDB == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put("bssid", bssid);
		cv.put("ssid", ssid);
		cv.put("security", security);
		cv.put("last_seen", time);
		mDB.insertWithOnConflict(HISTORY_TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		trim();
		return fetchHistoryEntry(bssid, ssid);
	}

	/** Drops the least recently connected entries over the capacities. */
	private void trim() {
		trim(null, count(null) - mCapacity);
		String secured = "security IS NOT NULL AND security != ''";
		trim(secured, count(secured) - mSecurityCapacity);
	}

	private void trim(String where, long excess) {
		if (mDB != null && excess > 0) {
			mDB.execSQL("DELETE FROM " + HISTORY_TABLE + " WHERE rowid IN (SELECT rowid FROM " + HISTORY_TABLE
					+ (where == null ? "" : " WHERE " + where) + " ORDER BY last_seen LIMIT ?)", new Object[] { excess });
		}
	}

	public synchronized HotspotLocation bumpHistoryEntryConnectionCount(String bssid, String ssid) {
		if (mDB != null) {
			mDB.execSQL("UPDATE " + HISTORY_TABLE + " SET connections = connections + 1, last_seen = ? "
					+ "WHERE bssid = ? AND ssid = ?", new Object[] { System.currentTimeMillis(), bssid, ssid });
		}
		return fetchHistoryEntry(bssid, ssid);
	}

	/** Writes the security and location of hsl. */
	public synchronized void updateHistoryEntry(HotspotLocation hsl) {
		if (mDB == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("security", hsl.mSecurity);
		Location l = hsl.mLocation;
		cv.put("lat", (l == null) ? null : l.getLatitude());
		cv.put("lon", (l == null) ? null : l.getLongitude());
		cv.put("acc", (l == null) ? null : l.getAccuracy());
		cv.put("fix_time", (l == null) ? null : l.getTime());
		mDB.update(HISTORY_TABLE, cv, "bssid = ? AND ssid = ?", key(hsl.mBssid, hsl.mSsid));
	}

	/**
	 * Marks the entry as seen now; with dropLocation its location is dropped so that a new fix is
	 * taken.
	 */
	public synchronized void touchHistoryEntry(String bssid, String ssid, boolean dropLocation) {
		HotspotLocation hsl = fetchHistoryEntry(bssid, ssid);
		if (hsl == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("last_seen", System.currentTimeMillis());
		mDB.update(HISTORY_TABLE, cv, "bssid = ? AND ssid = ?", key(bssid, ssid));
		if (dropLocation) {
			hsl.mLocation = null;
			updateHistoryEntry(hsl);
		}
	}

	/**
	 * @return the capabilities of the access point in the latest scan, or "" when it is not there
	 */
	public String getSecurityCapability(String bssid, String ssid) {
		try {
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> results = wm.getScanResults();
			if (results != null) {
				for (ScanResult sr : results) {
					if (sr.BSSID != null && sr.BSSID.replace(":", "").equalsIgnoreCase(bssid)) {
						return sr.capabilities;
					}
				}
			}
		} catch (Exception e) {
			hotspotLog(TAG, "cannot read the scan results: " + e);
		}
		return "";
	}

	public synchronized void purgeExceededLifetime() {
		if (mDB != null) {
			long oldest = System.currentTimeMillis() - policy().getValueInteger("connection-history-lifetime") * 1000L;
			mDB.delete(HISTORY_TABLE, "last_seen < ?", new String[] { String.valueOf(oldest) });
		}
	}

	public boolean locationIsAccurate(Location l) {
		return l.hasAccuracy() && l.getAccuracy() <= policy().getValueInteger("gps-min-accuracy");
	}

	public boolean locationIsStale(Location l) {
		return System.currentTimeMillis() - l.getTime() > policy().getValueInteger("connection-history-location-max-age") * 1000L;
	}

	public boolean locationUpdateInProgress() {
		return sLocationUpdateInProgress;
	}

	/**
	 * @return true when location is within the radius of an entry's location
	 */
	synchronized boolean isNearKnownHotspot(Location location) {
		if (mDB == null) {
			return false;
		}
		int radius = policy().getValueInteger("connection-history-radius");
		try (Cursor cur = mDB.query(HISTORY_TABLE, COLUMNS, "lat IS NOT NULL", null, null, null, null)) {
			while (cur.moveToNext()) {
				if (entry(cur).mLocation.distanceTo(location) <= radius) {
					return true;
				}
			}
		}
		return false;
	}

	private static Location lastKnownLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Turns off the Wi-Fi that location history turned on when the device is no longer near any
	 * known hotspot.
	 */
	public void disableWifiIfOutsideBox() {
		Location l = lastKnownLocation(mContext);
		if (l != null && locationIsAccurate(l) && !locationIsStale(l) && !isNearKnownHotspot(l)) {
			hotspotLog(TAG, "X-Radio: away from known hotspots, disabling Wi-Fi");
			HotspotService.getInstance().getHotspotRadioControl().triggerDisableWifi(7);
		}
	}

	private long time(String key) {
		return prefs(mContext).getLong(key, 0);
	}

	public void clearWifiEnableAttemptPeriod() {
		prefs(mContext).edit().remove(ATTEMPT).apply();
	}

	public void clearWifiEnableBackoffPeriod() {
		prefs(mContext).edit().remove(BACKOFF).apply();
	}

	public void clearUnAcceptableLocationBackoffPeriod() {
		prefs(mContext).edit().remove(BAD_LOCATION).apply();
	}

	/**
	 * Takes a location fix for the access point the device is connected to and stores it in its
	 * entry when it is accurate. GPS is used when the policy's "connection-history-location-use-gps"
	 * allows it, else the network; the fix is given up after "gps-timeout" seconds.
	 */
	public static class LocationTask extends HotspotScheduler.HotspotSchedulableTask {
		public static final String TYPE = LocationTask.class.getName();
		private static final String BSSID = "bssid";

		public LocationTask(String bssid) {
			mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
			mSchedulerItem.addParameter(BSSID, bssid);
		}

		public LocationTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
			super(schedulerItem);
		}

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
			return null;
		}

		@Override
		public long getNextScheduleTime() {
			return System.currentTimeMillis();
		}

		@Override
		public void execute() {
			final HotspotService svc = HotspotService.getInstance();
			final HotspotConnectionHistory history = (svc == null) ? null : svc.getHotspotConnectionHistory();
			if (history == null || history.isDisabled() || !svc.haveLocationPermission() || sLocationUpdateInProgress) {
				return;
			}
			final String bssid = mSchedulerItem.getParameter(BSSID);
			final LocationManager lm = (LocationManager) svc.getSystemService(Context.LOCATION_SERVICE);
			String provider = policy().getValueBoolean("connection-history-location-use-gps")
					? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			sLocationUpdateInProgress = true;
			final Handler handler = new Handler(Looper.getMainLooper());
			final LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location l) {
					sLocationUpdateInProgress = false;
					handler.removeCallbacksAndMessages(null);
					if (!history.locationIsAccurate(l) || !bssid.equals(history.getCurrentBssid())) {
						hotspotLog(TAG, "location fix not used for " + bssid);
						return;
					}
					synchronized (history) {
						if (history.mDB == null) {
							return;
						}
						try (Cursor cur = history.mDB.query(HISTORY_TABLE, COLUMNS, "bssid = ?",
								new String[] { bssid }, null, null, null)) {
							while (cur.moveToNext()) {
								HotspotLocation hsl = entry(cur);
								hsl.mLocation = l;
								history.updateHistoryEntry(hsl);
							}
						}
					}
				}

				@Override
				public void onStatusChanged(String p, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String p) {
				}

				@Override
				public void onProviderDisabled(String p) {
				}
			};
			try {
				lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						lm.removeUpdates(listener);
						sLocationUpdateInProgress = false;
					}
				}, policy().getValueInteger("gps-timeout") * 1000L);
			} catch (Exception e) {
				sLocationUpdateInProgress = false;
				hotspotLog(TAG, "cannot request a location fix: " + e);
			}
		}
	}

	/**
	 * While Wi-Fi is off, checks whether the device is near a known hotspot and has radio control
	 * turn Wi-Fi on (trigger 7). A check away from all of them doubles the wait before the next,
	 * from "radio-control-policy-poll-period" up to 16 times that; an inaccurate fix waits one
	 * period; after an attempt, the next waits "radio-control-wifi-enable-connection-period".
	 */
	public static class WifiEnablerTask extends HotspotScheduler.HotspotSchedulableTask {
		public static final String TYPE = WifiEnablerTask.class.getName();
		private static final String REPEAT = "repeat";

		/**
		 * @param repeat schedule the next check after each one, while Wi-Fi stays off
		 */
		public WifiEnablerTask(boolean repeat) {
			mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
			mSchedulerItem.addParameter(REPEAT, repeat);
		}

		public WifiEnablerTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
			super(schedulerItem);
		}

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
			long time = getNextScheduleTime();
			if (time == INVALID_SCHEDULE_TIME) {
				return null;
			}
			HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(getType(), time);
			item.addParameter(REPEAT, true);
			return item;
		}

		@Override
		public long getNextScheduleTime() {
			HotspotService svc = HotspotService.getInstance();
			HotspotConnectionHistory history = (svc == null) ? null : svc.getHotspotConnectionHistory();
			if (history == null || history.isDisabled() || history.isEmpty()) {
				return INVALID_SCHEDULE_TIME;
			}
			HotspotPolicy policy = policy();
			long period = policy.getValueInteger("radio-control-policy-poll-period") * 1000L;
			long backoff = Math.max(period, history.time(BACKOFF));
			long attempt = history.time(ATTEMPT);
			long next = System.currentTimeMillis() + backoff;
			if (attempt > 0) {
				next = Math.max(next, attempt + policy.getValueInteger("radio-control-wifi-enable-connection-period") * 1000L);
			}
			return Math.max(next, history.time(BAD_LOCATION));
		}

		@Override
		public void execute() {
			HotspotService svc = HotspotService.getInstance();
			HotspotConnectionHistory history = (svc == null) ? null : svc.getHotspotConnectionHistory();
			WifiManager wm = (svc == null) ? null : (WifiManager) svc.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (history == null || history.isDisabled() || wm.isWifiEnabled()) {
				return;
			}
			long now = System.currentTimeMillis();
			long period = policy().getValueInteger("radio-control-policy-poll-period") * 1000L;
			SharedPreferences.Editor edit = prefs(svc).edit();
			Location l = lastKnownLocation(svc);
			if (l == null || !history.locationIsAccurate(l) || history.locationIsStale(l)) {
				edit.putLong(BAD_LOCATION, now + period);
			} else if (history.isNearKnownHotspot(l)) {
				edit.putLong(ATTEMPT, now);
				svc.getHotspotRadioControl().triggerEnableWifi(7, false);
			} else {
				edit.putLong(BACKOFF, Math.min(16 * period, 2 * Math.max(period, history.time(BACKOFF))));
			}
			edit.apply();
			HotspotScheduler.HotspotSchedulerItem next = mSchedulerItem.getParameterAsBoolean(REPEAT) ? getNextSchedulerItem() : null;
			if (next != null) {
				svc.getHotspotScheduler().addScheduleItem(next);
			}
		}
	}
}
