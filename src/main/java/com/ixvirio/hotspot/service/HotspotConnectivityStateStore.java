package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * The service's database of network connectivity states, opened when the service starts and
 * closed when it ends.
 */
public class HotspotConnectivityStateStore {

	private final SQLiteOpenHelper mHelper;

	public HotspotConnectivityStateStore(Context context) {
		mHelper = new SQLiteOpenHelper(context, "connectivitystate.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE connectivity_state (time INTEGER, type INTEGER, state TEXT, "
						+ "ssid TEXT, bssid TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** @return false when the database cannot be opened */
	public boolean dbOpen() {
		try {
			mHelper.getWritableDatabase();
			return true;
		} catch (SQLiteException e) {
			Hotspot.hotspotLog("HotspotConnectivityStateStore", "cannot open the database: " + e);
			return false;
		}
	}

	public void dbClose() {
		mHelper.close();
	}
}
