package com.ixvirio.hotspot.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store of hotspot network detection (HND): the networks the HND check saw while Wi-Fi was
 * not connected, with how many checks saw each, when it was last connected to and when the user
 * was last told of it; and the one network whose HND notice is pending. The pending network stays
 * readable after its notice is cleared, so that the clearing can be credited to it.
 */
public class HotspotOftSeenStore {

	private static final String TABLE = "oftseen";
	private static final String WHERE = "ssid = ? AND bssid = ?";

	private final SQLiteOpenHelper mHelper;
	private final SharedPreferences mPrefs;

	HotspotOftSeenStore(Context context) {
		// The helper opens the database again on the first use after dbClose.
		mHelper = new SQLiteOpenHelper(context, "oftseen.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (ssid TEXT, bssid TEXT, sightings INTEGER DEFAULT 0, "
						+ "last_connected INTEGER DEFAULT 0, last_sent INTEGER DEFAULT 0, PRIMARY KEY (ssid, bssid))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		mPrefs = context.getSharedPreferences("hnd", Context.MODE_PRIVATE);
	}

	public void dbClose() {
		mHelper.close();
	}

	/** Forgets every network and the pending notice. */
	public void reset() {
		mHelper.getWritableDatabase().delete(TABLE, null, null);
		mPrefs.edit().clear().apply();
	}

	/** Counts one more check that saw the network. */
	void addSighting(String ssid, String bssid) {
		row(ssid, bssid).execSQL("UPDATE " + TABLE + " SET sightings = sightings + 1 WHERE " + WHERE,
				new Object[] { ssid, bssid });
	}

	public void setLastConnected(String ssid, String bssid) {
		set(ssid, bssid, "last_connected", System.currentTimeMillis());
	}

	public void setLastSentIntent(String ssid, String bssid, long time) {
		set(ssid, bssid, "last_sent", time);
	}

	/**
	 * The network seen by at least minSightings checks that was neither connected to nor told of
	 * since the given time, the most seen first; {ssid, bssid}, or null when there is none.
	 */
	String[] findOftSeen(int minSightings, long since) {
		String s = Long.toString(since);
		Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] { "ssid", "bssid" },
				"sightings >= ? AND last_connected < ? AND last_sent < ?",
				new String[] { Integer.toString(minSightings), s, s }, null, null, "sightings DESC", "1");
		try {
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		} finally {
			c.close();
		}
	}

	public boolean isNotificationPending() {
		return mPrefs.getBoolean("pending", false);
	}

	/** A null ssid or bssid keeps the one recorded before. */
	public void setNotificationPending(String ssid, String bssid, boolean pending) {
		SharedPreferences.Editor e = mPrefs.edit().putBoolean("pending", pending);
		if (ssid != null) {
			e.putString("pending-ssid", ssid);
		}
		if (bssid != null) {
			e.putString("pending-bssid", bssid);
		}
		e.apply();
	}

	public String getPendingNotificationSSID() {
		return mPrefs.getString("pending-ssid", null);
	}

	public String getPendingNotificationBSSID() {
		return mPrefs.getString("pending-bssid", null);
	}

	private void set(String ssid, String bssid, String column, long value) {
		if (ssid == null || bssid == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		row(ssid, bssid).update(TABLE, cv, WHERE, new String[] { ssid, bssid });
	}

	/** The database, with a row for the network. */
	private SQLiteDatabase row(String ssid, String bssid) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ssid", ssid);
		cv.put("bssid", bssid);
		db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		return db;
	}
}
