package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixvirio.hotspot.core.SSID;

import java.io.File;

/**
 * The profiles of secured (WPA or WEP) networks and their keys, kept in the app's databases.
 */
public class EncProfileDB {
	private static final String TAG = "EncProfileDB";

	static final String DATABASE_NAME = "encprofile.db";
	static final String ENCPROFILE_TABLE = "encprofile";

	// ssid is the hex SSID; key is the WPA passphrase or the WEP key.
	static final String CREATE_ENCPROFILE_TABLE = "CREATE TABLE IF NOT EXISTS " + ENCPROFILE_TABLE
			+ " (" + "ssid VARCHAR(64) PRIMARY KEY, " + "key TEXT NOT NULL);";

	private final Context mContext;
	private SQLiteDatabase mDB = null;

	public EncProfileDB(Context context) {
		mContext = context;
	}

	/**
	 * @param readOnly open for reading only; otherwise the database is created when missing
	 * @return true when the database is open
	 */
	public synchronized boolean dbOpen(boolean readOnly) {
		dbClose();
		File f = mContext.getDatabasePath(DATABASE_NAME);
		try {
			if (readOnly) {
				mDB = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			} else {
				f.getParentFile().mkdirs();
				mDB = SQLiteDatabase.openOrCreateDatabase(f, null);
				mDB.execSQL(CREATE_ENCPROFILE_TABLE);
			}
		} catch (Exception e) {
			hotspotLog(TAG, Log.WARN, "cannot open " + f + ": " + e);
			dbClose();
		}
		return mDB != null;
	}

	public synchronized void dbClose() {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	/**
	 * @return the profile of ssid, or null
	 */
	public synchronized HotspotEncProfile getEncProfile(SSID ssid) {
		if (mDB == null) {
			return null;
		}
		try (Cursor cur = mDB.query(ENCPROFILE_TABLE, new String[] { "key" }, "ssid = ?",
				new String[] { ssid.getHexSsid() }, null, null, null)) {
			if (cur.moveToFirst()) {
				HotspotEncProfile prof = new HotspotEncProfile();
				prof.ssid = ssid.getHexSsid();
				prof.key = cur.getString(0);
				return prof;
			}
		} catch (Exception e) {
			hotspotLog(TAG, Log.ERROR, "Exception in getEncProfile: " + e);
		}
		return null;
	}
}
