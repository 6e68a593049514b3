/*
 * Serves four SQLite tables through content URIs: a key/value table, a per-uid table holding the
 * latest traffic reading, and dated per-uid traffic tables for Wi-Fi and mobile. onCreate builds
 * the open helper, resolves the shared static AUTHORITY from a string resource and builds the URI
 * matcher, and every other call depends on that having run. delete, insert and query map the
 * matched code to a table name. query also maps suffixed URIs onto sum queries, either over a
 * whole traffic table or over rows newer than a date.
 */
package com.ixvirio.meter.controller.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.ixvirio.meter.R;
import com.ixvirio.meter.controller.DBLogger;

import java.util.ArrayList;
import java.util.Collection;

public class DataboosterContentProvider extends ContentProvider {
	private static final String TAG = "DataboosterContentProvider";
	private static final DBLogger L = DBLogger.getLogger(TAG);

	private static final String DATABASE_NAME = "databooster.db";
	private static final int DATABASE_VERSION = 16;

	/**
	 * Shared table descriptors whose names decide both the SQL table names and the URI paths
	 * registered in setUpMatcher.
	 */
	private static final TrafficTable wifiStatsTable = new WifiTrafficTable();
	private static final TrafficTable mobileStatsTable = new MobileTrafficTable();
	private static final TrafficTable lastStatsTable = new LastTrafficTable();

	/**
	 * Static and public so the table classes can build content URIs from it; it stays null until
	 * onCreate or setAuthority reads it from resources, and after that it is never reassigned.
	 */
	public static String AUTHORITY = null;
	private DatabaseHelper dbOpenHelper;

	/**
	 * Match codes returned by uriMatcher; each is used only to pick a branch in delete, getType,
	 * insert or query.
	 */
	private static final int CODE_SIMPLE_DATA_TABLE = 18;

	private static final int CODE_TRAFFIC_STATS_LAST = 21;
	private static final int CODE_WIFI_STATS = 23;
	private static final int CODE_MOBILE_STATS = 24;

	// suffix given to total urls
	private static final String totalSuffix = "totalSuffix";
	// suffix given to application List urls
	private static final String applicationTotalSuffix = "applicationTotalSuffix";

	// date based suffix
	private static final String totalAfterDateSuffix = "totalAfterDateSuffix";

	// date based suffix
	private static final String applicationTotalAfterDateSuffix = "applicationTotalAfterDateSuffix";

	/**
	 * Codes 25 to 32 identify aggregate URIs, which only query serves; delete, insert and getType
	 * reject them as unknown.
	 */
	private static final int CODE_TOTAL_WIFI = 25;
	private static final int CODE_TOTAL_MOBILE = 26;

	private static final int CODE_TOTAL_APPLICATION_WIFI = 27;
	private static final int CODE_TOTAL_APPLICATION_MOBILE = 28;

	private static final int CODE_TOTAL_APPLICATION_WIFI_AFTER_DATE = 29;
	private static final int CODE_TOTAL_APPLICATION_MOBILE_AFTER_DATE = 30;

	private static final int CODE_TOTAL_WIFI_AFTER_DATE = 31;
	private static final int CODE_TOTAL_MOBILE_AFTER_DATE = 32;

	/**
	 * Static, so it is shared by all instances and rebuilt by each onCreate call; it is null until
	 * setUpMatcher has run.
	 */
	private static UriMatcher uriMatcher = null;

	private static final String SIMPLE_DATA_URI = "vnd.android.cursor.dir/vnd.meter.simpledata";
	private static final String LAST_TRAFFIC_URI = "vnd.android.cursor.dir/vnd.meter.lastTrafficStats";
	private static final String TEST_WIFI_URI = "vnd.android.cursor.dir/vnd.meter.testWifi";
	private static final String TEST_MOBILE_URI = "vnd.android.cursor.dir/vnd.meter.testMobile";
	/**
	 * Every insert uses replace semantics, so a row that clashes with a table's unique constraint
	 * is removed and the new row takes its place.
	 */
	private static final String INSERT_OR_REPLACE_INTO = "insert or replace into ";

	/**
	 * Registers each table path plus aggregate paths of the form table/suffix; for example, the
	 * Wi-Fi table path followed by /totalSuffix yields CODE_TOTAL_WIFI. Paths are exact with no
	 * wildcards, so any extra segment gives NO_MATCH.
	 */
	private void setUpMatcher(String authority) {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(authority, lastStatsTable.getDatabaseName(),
				CODE_TRAFFIC_STATS_LAST);

		uriMatcher.addURI(authority, wifiStatsTable.getDatabaseName(),
				CODE_WIFI_STATS);
		uriMatcher.addURI(authority, mobileStatsTable.getDatabaseName(),
				CODE_MOBILE_STATS);

		uriMatcher.addURI(authority, SimpleDataTable.getDatabaseName(),
				CODE_SIMPLE_DATA_TABLE);

		uriMatcher.addURI(authority, wifiStatsTable.getDatabaseName() + '/'
				+ totalSuffix, CODE_TOTAL_WIFI);

		uriMatcher.addURI(authority, mobileStatsTable.getDatabaseName() + '/'
				+ totalSuffix, CODE_TOTAL_MOBILE);

		uriMatcher
				.addURI(authority, wifiStatsTable.getDatabaseName() + '/'
						+ applicationTotalSuffix,
						CODE_TOTAL_APPLICATION_WIFI);

		uriMatcher.addURI(authority, mobileStatsTable.getDatabaseName() + '/'
				+ applicationTotalSuffix, CODE_TOTAL_APPLICATION_MOBILE);

		uriMatcher.addURI(authority, wifiStatsTable.getDatabaseName() + '/'
				+ applicationTotalAfterDateSuffix,
				CODE_TOTAL_APPLICATION_WIFI_AFTER_DATE);

		uriMatcher
				.addURI(authority, wifiStatsTable.getDatabaseName() + '/'
						+ totalAfterDateSuffix, CODE_TOTAL_WIFI_AFTER_DATE);

		uriMatcher.addURI(authority, mobileStatsTable.getDatabaseName() + '/'
				+ applicationTotalAfterDateSuffix,
				CODE_TOTAL_APPLICATION_MOBILE_AFTER_DATE);

		uriMatcher.addURI(authority, mobileStatsTable.getDatabaseName() + '/'
				+ totalAfterDateSuffix, CODE_TOTAL_MOBILE_AFTER_DATE);

	}

	/**
	 * Creates the schema and, on a version change, rebuilds it while carrying over the key/value
	 * rows; all traffic rows are discarded.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String CREATE_TABLE = "create table ";
		private static final String UNIQUE = "unique (";
		private static final String DROP_IF_EXIST = "DROP TABLE IF EXISTS ";

		/**
		 * uid is the primary key, so this table holds at most one row per uid.
		 */
		private static final String CREATE_TABLE_LAST_TRAFFIC_STATS_WIFI = CREATE_TABLE
				+ lastStatsTable.getDatabaseName()
				+ " (uid integer primary key,bytes integer not null default 0,sim text not null,unique (uid));";

		/**
		 * The unique (uid, date, sim) constraint lets a later insert for the same triple replace
		 * the earlier row, so each app keeps one byte count per date and sim.
		 */
		private static final String CREATE_TABLE_TEST_WIFI = CREATE_TABLE
				+ wifiStatsTable.getDatabaseName()
				+ " (uid integer not null default 0,bytes integer not null default 0,date integer not null default 0,sim text not null,unique (uid,date,sim));";

		private static final String CREATE_TABLE_TEST_MOBILE = CREATE_TABLE
				+ mobileStatsTable.getDatabaseName()
				+ " (uid integer not null default 0,bytes integer not null default 0,date integer not null default 0,sim text not null,unique (uid,date,sim));";

		/**
		 * The unique key makes this table behave like a map under insert or replace.
		 */
		private static final String CREATE_TABLE_SIMPLE_DATA = CREATE_TABLE
				+ SimpleDataTable.getDatabaseName()
				+ " (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,key text not null, value text, unique (key));";
		private static final String INTEGER_NOT_NULL = " integer not null default 0,";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_SIMPLE_DATA);

			db.execSQL(CREATE_TABLE_LAST_TRAFFIC_STATS_WIFI);
			db.execSQL(CREATE_TABLE_TEST_WIFI);
			db.execSQL(CREATE_TABLE_TEST_MOBILE);
		}

		// Recreates all tables, keeping only the simple data rows.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				db.setVersion(oldVersion);
				// The rows are read before the drops because the drop discards them; if the read
				// fails with SQLException, the collection comes back empty and the upgrade goes
				// on.
				Collection<ContentValues> simpleDataValues = getSimpleDataValues(db);
				db.execSQL(DROP_IF_EXIST + SimpleDataTable.getDatabaseName());
				db.execSQL(DROP_IF_EXIST + lastStatsTable.getDatabaseName());
				db.execSQL(DROP_IF_EXIST + wifiStatsTable.getDatabaseName());
				db.execSQL(DROP_IF_EXIST + mobileStatsTable.getDatabaseName());
				onCreate(db);
				db.setVersion(newVersion);

				insertOldTableValues(db, simpleDataValues,
						SimpleDataTable.getDatabaseName());
			} catch (Exception ex) {
				// Failures are logged and not rethrown, so the upgrade call itself does not fail.
				L.e(ex);
			}
		}

		private void insertOldTableValues(SQLiteDatabase db,
				Collection<ContentValues> oldValues, String tableName) {
			if (oldValues.size() > 0) {
				for (ContentValues cv : oldValues) {
					db.insert(tableName, null, cv);
				}
			}
		}

		/**
		 * Copies only key and value from each row; _id is left out, so the reinserted rows get
		 * fresh ids.
		 */
		private Collection<ContentValues> getSimpleDataValues(SQLiteDatabase db) {
			Collection<ContentValues> simpleDataValues = new ArrayList<ContentValues>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT * from "
						+ SimpleDataTable.getDatabaseName(), null);
				if (cursor.getCount() > 0) {
					ContentValues cv;
					while (cursor.moveToNext()) {
						cv = new ContentValues();
						cv.put("key",
								cursor.getString(cursor
										.getColumnIndex("key")));
						cv.put("value",
								cursor.getString(cursor
										.getColumnIndex("value")));
						simpleDataValues.add(cv);
					}
				}

			} catch (SQLException ex) {
				L.e(ex);

			} finally {
				PreferencesResolver.closeCursorSafely(cursor);
			}
			return simpleDataValues;
		}
	}

	/**
	 * Reads AUTHORITY only if setAuthority has not set it already, then builds the matcher for it;
	 * returning true reports that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate");
		final Context context = getContext();
		dbOpenHelper = new DatabaseHelper(context);
		if (AUTHORITY == null) {
			AUTHORITY = context
					.getString(R.string.databoosterContentProviderAuthority);
		}
		setUpMatcher(AUTHORITY);
		return true;
	}

	/**
	 * Lets code outside the provider fill AUTHORITY, so that table content URIs can be built
	 * before the provider's onCreate runs.
	 */
	public static void setAuthority(final Context context) {
		if (AUTHORITY == null) {
			AUTHORITY = context
					.getString(R.string.databoosterContentProviderAuthority);
		}
	}

	/**
	 * Synchronized together with insert and query on this instance. An unknown URI throws inside
	 * the try, so like any other failure it is logged, and the method returns 0 without notifying
	 * observers.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		int count = 0;
		try {
			switch (uriMatcher.match(uri)) {
			case CODE_SIMPLE_DATA_TABLE:
				count = db.delete(SimpleDataTable.getDatabaseName(), selection,
						selectionArgs);
				break;

			case CODE_TRAFFIC_STATS_LAST:
				count = db.delete(lastStatsTable.getDatabaseName(), selection,
						selectionArgs);
				break;

			case CODE_WIFI_STATS:
				count = db.delete(wifiStatsTable.getDatabaseName(), selection,
						selectionArgs);
				break;

			case CODE_MOBILE_STATS:
				count = db.delete(mobileStatsTable.getDatabaseName(),
						selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("[delete] Unknown URI : "
						+ uri);
			}
			// Observers of the exact URI are notified even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception ex) {
			L.e(ex);
		}
		return count;
	}

	/**
	 * Only the four plain table URIs have a MIME type; aggregate URIs throw, and this exception is
	 * not caught here.
	 */
	@Override
	public String getType(Uri uri) {
		String returnVal;
		switch (uriMatcher.match(uri)) {
		case CODE_SIMPLE_DATA_TABLE:
			returnVal = SIMPLE_DATA_URI;
			break;
		case CODE_TRAFFIC_STATS_LAST:
			returnVal = LAST_TRAFFIC_URI;
			break;
		case CODE_WIFI_STATS:
			returnVal = TEST_WIFI_URI;
			break;
		case CODE_MOBILE_STATS:
			returnVal = TEST_MOBILE_URI;
			break;

		default:
			throw new IllegalArgumentException("[getType] Unknown URI : " + uri);
		}
		return returnVal;
	}

	/**
	 * Always returns null, never the new row's URI; failures, unknown URIs included, are logged
	 * and skip the change notification.
	 */
	@Override
	public synchronized Uri insert(Uri urii, ContentValues newValues) {
		try {
			switch (uriMatcher.match(urii)) {
			case CODE_SIMPLE_DATA_TABLE:
				insertSimpleData(newValues);
				break;

			case CODE_TRAFFIC_STATS_LAST:
				insertLastAppTrafficData(lastStatsTable, newValues);
				break;

			case CODE_WIFI_STATS:
				insertAppTrafficData(wifiStatsTable, newValues);
				break;

			case CODE_MOBILE_STATS:
				insertAppTrafficData(mobileStatsTable, newValues);
				break;

			default:
				throw new IllegalArgumentException("[insert] Unknown URI : "
						+ urii);
			}
			getContext().getContentResolver().notifyChange(urii, null);
		} catch (Exception ex) {
			L.e(ex);
		}
		return null;
	}

	/**
	 * Builds a SELECT whose uid, bytes and date columns are numbers written straight into the SQL
	 * text, while the sim column is bound as a parameter. The caller's statsUnionQuery is appended
	 * after that, so it supplies the rest of the statement. A missing bytes, uid or date value
	 * fails on unboxing, and insert logs the failure.
	 */
	private void insertAppTrafficData(TrafficTable trafficTable, ContentValues cv) {
		String simCode = cv.getAsString("sim");
		long bytes = cv.getAsLong("bytes");
		int uid = cv.getAsInteger("uid");
		long date = cv.getAsLong("date");

		String statsUnionQuery = cv.getAsString("statsUnionQuery");

		final SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		final SQLiteStatement transferUpdateStmt = db.compileStatement(INSERT_OR_REPLACE_INTO
				+ trafficTable.getDatabaseName()
				+ " SELECT "
				+ uid
				+ " AS uid, "
				+ bytes
				+ " AS bytes, "
				+ date
				+ " AS date, "
				+ "? AS sim " + statsUnionQuery);
		try {
			// String.valueOf turns a null sim into the text "null", so bindString never receives
			// null.
			transferUpdateStmt.bindString(1, String.valueOf(simCode));

			transferUpdateStmt.execute();
		} finally {
			transferUpdateStmt.close();
		}

	}

	/**
	 * Works like insertAppTrafficData but without the date column, matching the three-column
	 * last-traffic table; because uid is the primary key, each insert replaces that app's previous
	 * reading.
	 */
	private void insertLastAppTrafficData(TrafficTable trafficTable, ContentValues cv) {
		String simCode = cv.getAsString("sim");
		long bytes = cv.getAsLong("bytes");
		int uid = cv.getAsInteger("uid");

		String statsUnionQuery = cv.getAsString("statsUnionQuery");

		final SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		final SQLiteStatement transferUpdateStmt = db.compileStatement(INSERT_OR_REPLACE_INTO
				+ trafficTable.getDatabaseName()
				+ " SELECT "
				+ uid
				+ " AS uid, "
				+ bytes
				+ " AS bytes, "
				+ "? AS sim " + statsUnionQuery);
		transferUpdateStmt.bindString(1, String.valueOf(simCode));

		transferUpdateStmt.execute();
		transferUpdateStmt.close();

	}

	/**
	 * bindString rejects null, so a missing key or value ends in an exception that insert logs,
	 * and nothing is stored.
	 */
	private void insertSimpleData(ContentValues values) {
		final SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		final SQLiteStatement transferUpdateStmt = db.compileStatement(INSERT_OR_REPLACE_INTO
				+ SimpleDataTable.getDatabaseName()
				+ "(key, value) values (?, ?)");
		transferUpdateStmt.bindString(1,
				values.getAsString("key"));
		transferUpdateStmt.bindString(2,
				values.getAsString("value"));
		transferUpdateStmt.execute();
		transferUpdateStmt.close();
	}

	/**
	 * Plain table URIs pass projection, selection and sort order through to SQLiteDatabase.query
	 * and get a notification URI. Aggregate URIs ignore every argument except selectionArgs, which
	 * the date variants use, and they return before that registration. Failures are logged and
	 * yield null.
	 */
	@Override
	public synchronized Cursor query(Uri urii, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		try {
			SQLiteDatabase db;
			switch (uriMatcher.match(urii)) {
			case CODE_SIMPLE_DATA_TABLE:
				db = dbOpenHelper.getReadableDatabase();
				c = db.query(SimpleDataTable.getDatabaseName(), projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case CODE_TRAFFIC_STATS_LAST:
				db = dbOpenHelper.getReadableDatabase();
				c = db.query(lastStatsTable.getDatabaseName(), projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case CODE_WIFI_STATS:
				db = dbOpenHelper.getReadableDatabase();
				c = db.query(wifiStatsTable.getDatabaseName(), projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case CODE_MOBILE_STATS:
				db = dbOpenHelper.getReadableDatabase();
				c = db.query(mobileStatsTable.getDatabaseName(), projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case CODE_TOTAL_WIFI:
				c = getTotalsCursor(wifiStatsTable);
				return c;

			case CODE_TOTAL_MOBILE:
				c = getTotalsCursor(mobileStatsTable);
				return c;

			case CODE_TOTAL_APPLICATION_WIFI:
				c = getApplicationsStatsCursor(wifiStatsTable);
				return c;

			case CODE_TOTAL_APPLICATION_MOBILE:
				c = getApplicationsStatsCursor(mobileStatsTable);
				return c;

			case CODE_TOTAL_APPLICATION_WIFI_AFTER_DATE:
				c = getApplicationsStatsCursorAfterDate(wifiStatsTable,
						selectionArgs);
				return c;

			case CODE_TOTAL_APPLICATION_MOBILE_AFTER_DATE:
				c = getApplicationsStatsCursorAfterDate(mobileStatsTable,
						selectionArgs);
				return c;

			case CODE_TOTAL_WIFI_AFTER_DATE:
				c = getTotalsCursorAfterDate(wifiStatsTable, selectionArgs);
				return c;

			case CODE_TOTAL_MOBILE_AFTER_DATE:
				c = getTotalsCursorAfterDate(mobileStatsTable, selectionArgs);
				return c;

			default:
				throw new IllegalArgumentException("[query] Unknown URI " + urii);
			}
			// Reached only by the four plain table cases; it makes the cursor refresh when insert
			// or delete notifies the same URI.
			c.setNotificationUri(getContext().getContentResolver(), urii);
		} catch (Exception ex) {
			L.e(ex);
		}
		return c;
	}

	/**
	 * Returns one row per uid with its summed bytes; for rows (uid 5, 100), (5, 50) and (7, 20),
	 * the cursor holds (5, 150) and (7, 20).
	 */
	private Cursor getApplicationsStatsCursor(TrafficTable trafficTable) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		return db.rawQuery("SELECT uid,sum(bytes) as applicationTotal FROM "
				+ trafficTable.getDatabaseName() + " GROUP BY uid", null);
	}

	/**
	 * Always returns one row; on an empty table, total is NULL rather than 0.
	 */
	private Cursor getTotalsCursor(TrafficTable trafficTable) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		return db.rawQuery("select sum(bytes) as total from "
				+ trafficTable.getDatabaseName(), null);
	}

	/**
	 * selectionArgs must hold exactly one value, the lower date bound; the comparison is strict,
	 * so rows dated exactly at the bound are left out.
	 */
	private Cursor getApplicationsStatsCursorAfterDate(
			TrafficTable trafficTable, String[] selectionArgs) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		return db
				.rawQuery(
						"SELECT uid,sum(bytes) as applicationTotal FROM "
								+ trafficTable.getDatabaseName()
								+ " WHERE date > ? GROUP BY uid", selectionArgs);
	}

	/**
	 * Example: with args {"1000"}, rows dated 900 and 1000 are skipped, and a row dated 1001
	 * counts toward total.
	 */
	private Cursor getTotalsCursorAfterDate(TrafficTable trafficTable,
			String[] selectionArgs) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		return db.rawQuery("select sum(bytes) as total from "
				+ trafficTable.getDatabaseName() + " WHERE date > ?",
				selectionArgs);
	}

	/**
	 * Updates change nothing and return 0; rows change only through insert's replace behaviour or
	 * through delete.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
