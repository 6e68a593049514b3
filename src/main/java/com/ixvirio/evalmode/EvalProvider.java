/*
 * Exposes one SQLite table through a content provider: query and insert reach the database, while
 * delete and update always throw, so through this provider the log only grows. DatabaseHelper
 * creates the table on first open and, when DATABASE_VERSION changes, drops and recreates it, so
 * raising the version discards every stored event. Readers pass the row limit as a URI parameter
 * because the provider query signature has no limit argument.
 */
package com.ixvirio.evalmode;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the eval-mode event log in SQLite. HotspotService treats eval mode as supported only
 * when this class is present. One table of events, newest having the highest _id. A query may
 * carry a "limit" parameter.
 */
public class EvalProvider extends ContentProvider {

	public static final String AUTHORITY = "com.ixvirio.evalmode";
	/**
	 * Query and insert ignore the URI path, so any URI of this authority reaches the same table;
	 * insert always answers with an id appended to this URI.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
	public static final String PARAM_LIMIT = "limit";

	private static final String TABLE = "events";
	public static final String COL_ID = "_id";
	public static final String COL_TYPE = "type";
	public static final String COL_TIME = "time";
	public static final String COL_DECISION = "decision";
	public static final String COL_REASON = "reason";
	public static final String COL_SYSTEM_INTENT = "system_intent";
	public static final String COL_SYSTEM_DESC = "system_desc";
	public static final String COL_SSID = "ssid";
	public static final String COL_CONN_PREF = "conn_pref";
	public static final String COL_OPERATOR = "operator";
	public static final String COL_PROTOCOL = "protocol";
	public static final String COL_BEARER = "bearer";
	public static final String COL_SIGNAL = "signal";
	public static final String COL_THROUGHPUT = "throughput";
	public static final String COL_CVN = "cvn";

	private static final String DATABASE_NAME = "evalmode.db";
	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT stops ids from being reused, which the readers rely on when they treat
			// the highest _id as newest and page by id; cvn is stored as an integer and read back
			// as true for any non-zero value.
			db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_TYPE + " INTEGER NOT NULL, " + COL_TIME + " INTEGER NOT NULL, "
					+ COL_DECISION + " TEXT, " + COL_REASON + " TEXT, " + COL_SYSTEM_INTENT + " TEXT, "
					+ COL_SYSTEM_DESC + " TEXT, " + COL_SSID + " TEXT, " + COL_CONN_PREF + " REAL, "
					+ COL_OPERATOR + " TEXT, " + COL_PROTOCOL + " TEXT, " + COL_BEARER + " TEXT, "
					+ COL_SIGNAL + " REAL, " + COL_THROUGHPUT + " REAL, " + COL_CVN + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is made here; the database file is opened on the first query or insert.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String limit = uri.getQueryParameter(PARAM_LIMIT);
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, sortOrder, limit == null ? null : String.valueOf(Integer.parseInt(limit)));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id = db.insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null URI.
		return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("eval events are not deleted");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("eval events are not updated");
	}

	@Override
	public String getType(Uri uri) {
		// One directory type for every URI, as there is no per-row path.
		return "vnd.android.cursor.dir/vnd.ixvirio.evalevent";
	}
}
