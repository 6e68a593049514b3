/*
 * Caches one record per access point (signal strength, security flag, location, message and last
 * check time) in a SQLite table keyed by ssid and bssid. Callers open the database with dbOpen,
 * then read with get or getAll, write in bulk with update, remove with delete or deleteAll, and
 * finish with dbClose. The open database and its helper are shared fields, and every public method
 * except get(SSID) and constructKey synchronizes on the instance; get(SSID) delegates to the
 * synchronized get. Bulk writes reuse one compiled INSERT OR REPLACE statement per transaction,
 * with at most 1024 rows in each transaction.
 */
package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

class AccessPointDB {
    private static final String TAG = "AccessPointDB";

    // The name and version of the database
    private static final String DATABASE_NAME = "accesspoint.db";
    /**
     * Any change to this number makes onUpgrade drop and recreate the table, so every cached row
     * is lost.
     */
    private static final int DATABASE_VERSION = 2;

    // The table name in the database
    private static final String ACCESSPOINT_TABLE = "accesspoint";

    // Creating tables
    //
    // Note: The (ssid, bssid) primary key requires an exact, case sensitive
    // match on both values.
    private static final String CREATE_ACCESSPOINT_TABLE = "CREATE TABLE IF NOT EXISTS "
            + ACCESSPOINT_TABLE + " (" + "ssid VARCHAR(64), " + "bssid CHAR(12), " + "rssi INTEGER, "
            + "secure INTEGER, " + "lat REAL, " + "lon REAL, " + "alt REAL, " + "acc REAL, "
            + "msg TEXT, " + "lastCheck BIGINT, " + "PRIMARY KEY (ssid, bssid));";

    private static final String DROP_ACCESSPOINT_TABLE = "DROP TABLE IF EXISTS "
            + ACCESSPOINT_TABLE;

    /**
     * The ten placeholders are bound by position in set, so their order must match the column
     * list. A row with the same (ssid, bssid) is replaced as a whole, so a null bound here
     * overwrites any value stored before.
     */
    private static final String SET_ACCESSPOINT_TABLE = "INSERT OR REPLACE INTO " + ACCESSPOINT_TABLE + " ("
            + "ssid, bssid, rssi, secure, lat, lon, alt, acc, msg, lastCheck) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * update keeps starting new transactions while the last one filled exactly this many rows. For
     * example, 2500 items run as batches of 1024, 1024 and 452, and the short batch ends the loop.
     * Exactly 1024 items cause a second batch that writes no rows.
     */
    private static final int MAX_TRANSACTION_STATEMENTS = 1024;

    // Our Open helper
    private static class DBHelper extends SQLiteOpenHelper {
        /**
         * The full path from getDatabasePath is passed as the name, so the file lives where the
         * context's database path points.
         */
        DBHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            hotspotLog(TAG, Log.INFO, "Creating database.");

            db.execSQL(CREATE_ACCESSPOINT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            hotspotLog(TAG, Log.INFO, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // Ignores oldVersion and newVersion, so every upgrade discards all data rather than
            // migrating it.
            db.execSQL(DROP_ACCESSPOINT_TABLE);
            onCreate(db);
        }
    };

    // Member variables
    private boolean mErrors = false;
    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;

    private SQLiteStatement createSetSqlStatement(SQLiteDatabase db) {
        return db.compileStatement(SET_ACCESSPOINT_TABLE);
    }

    /**
     * Binds all ten parameters on every call, so values from the previous row never leak into the
     * next one. Returns false after logging any exception, but leaves mErrors unset; callers learn
     * of failure only from the return value.
     */
    private boolean set(SQLiteStatement setStmt, String ssid, String bssid, Integer rssi,
            Boolean secure, Location loc, String msg, long lastCheck) {
        boolean ret = true;

        try {
            setStmt.bindString(1, ssid);
            setStmt.bindString(2, bssid);

            if (rssi == null) {
                setStmt.bindNull(3);
            } else {
                setStmt.bindLong(3, rssi.intValue());
            }

            if (secure == null) {
                setStmt.bindNull(4);
            } else {
                // The secure flag is stored as 1 or 0, and get reads any non-zero value back as
                // true.
                setStmt.bindLong(4, secure.booleanValue() ? 1 : 0);
            }

            // The four location columns are written all together or all as NULL, which is the
            // pattern get relies on when it rebuilds a Location.
            if (loc != null) {
                setStmt.bindDouble(5, loc.getLatitude());
                setStmt.bindDouble(6, loc.getLongitude());
                setStmt.bindDouble(7, loc.getAltitude());
                setStmt.bindDouble(8, loc.getAccuracy());
            } else {
                setStmt.bindNull(5);
                setStmt.bindNull(6);
                setStmt.bindNull(7);
                setStmt.bindNull(8);
            }

            if (msg == null) {
                setStmt.bindNull(9);
            } else {
                setStmt.bindString(9, msg);
            }

            setStmt.bindLong(10, lastCheck);

            setStmt.execute();
        } catch (Exception e) {
            hotspotLog(TAG, Log.ERROR, "Exception in set " + e);
            hotspotLogStackTrace(TAG, e);
            ret = false;
        }

        return ret;
    }

    /**
     * Consumes at most maxUpdatesPerTransaction items from the caller's iterator, so the next call
     * resumes where this one stopped. Returns the number of rows written, or -1 at the first
     * failed row; in that case the rows already written in this batch are not counted.
     */
    private int update(SQLiteStatement setEncProfileStmt, int maxUpdatesPerTransaction,
            Iterator<AccessPointItem> updatesIt) {
        int updateCount = 0;
        int updateIdx = 0;

        while (updateIdx < maxUpdatesPerTransaction && updatesIt.hasNext()) {
            AccessPointItem item = updatesIt.next();
            if (set(setEncProfileStmt, item.getSsid(), item.getBssid(), item.getRssi(),
                    item.getSecure(), item.getLocation(), item.getMsg(), item.getLastCheck())) {
                updateCount++;
            } else {
                updateCount = -1;
                break;
            }
            updateIdx++;
        }

        return updateCount;
    }

    //
    // Functions for DB control
    //
    public synchronized void dbClose() {
        // The database is closed before its helper, and both fields are nulled so the next dbOpen
        // builds new ones. If the first close throws, the exception is only logged, the second
        // close is skipped and both fields keep their old values.
        try {
            hotspotLog(TAG, Log.INFO, "dbClose");

            if (mDB != null) {
                mDB.close();
                mDB = null;
            }

            if (mDBHelper != null) {
                mDBHelper.close();
                mDBHelper = null;
            }
        } catch (Exception e) {
            hotspotLog(TAG, Log.ERROR, "Exception in dbClose: " + e);
        }
    }

    /**
     * Opens the database for writing.
     */
    public synchronized boolean dbOpen(Context context) {
        return openInternal(context, false);
    }

    public synchronized boolean dbOpen(Context context, boolean readOnly) {
        return openInternal(context, readOnly);
    }

    /**
     * The helper is created only once, and a database is opened only while mDB is null. So if the
     * database is already open read-only, a later request for a writable one returns true with the
     * read-only handle still in place. On any exception the result is false, and a helper that was
     * already created is kept.
     */
    private synchronized boolean openInternal(Context context, boolean readOnly) {
        boolean ret = true;

        try {
            if (mDBHelper == null) {
                File fploc = context.getDatabasePath(DATABASE_NAME);

                if (fploc != null) {
                    mDBHelper = new DBHelper(context, fploc.getPath());
                } else {
                    ret = false;
                    hotspotLog(TAG, Log.WARN, "openInternal() - unable to access point db file path.");
                }
            }

            // Skipped when the database path could not be obtained, so mDBHelper is never used
            // while null.
            if (mDB == null && ret) {
                if (readOnly) {
                    mDB = mDBHelper.getReadableDatabase();
                    if (mDB == null) {
                        ret = false;
                        hotspotLog(TAG, Log.WARN, "openInternal() - failed");
                    }
                } else {
                    mDB = mDBHelper.getWritableDatabase();
                    if (mDB == null) {
                        ret = false;
                        hotspotLog(TAG, Log.WARN, "openInternal() - failed");
                    }
                }
            }
        } catch (Exception e) {
            ret = false;
            hotspotLog(TAG, "openInternal() - unable to open the db: " + e);
        }

        if (ret == true) {
            hotspotLog(TAG, Log.INFO, "openInternal() - success");
        }

        return ret;
    }

    /**
     * Set only when get or getAll catches an exception, and it stays set until clearErrors is
     * called; update and delete report failure only through their return values.
     */
    public synchronized boolean errors() {
        return mErrors;
    }

    public synchronized void clearErrors() {
        mErrors = false;
    }

    /**
     * A null or empty collection returns true without touching the database. Otherwise the
     * database must be open and not already in a transaction. A failed row returns false from
     * inside the try, so the finally blocks close the statement and end the transaction without
     * marking it successful. That batch rolls back, while batches committed earlier stay in the
     * table.
     */
    public synchronized boolean update(Collection<AccessPointItem> updates) {
        boolean ret = false;
        int numSuccess = 0;
        // Starting at the batch size makes the loop run at least once.
        int transResult = MAX_TRANSACTION_STATEMENTS;

        if (updates == null || updates.isEmpty()) {
            ret = true;
        } else if (isOpen() && !inTransaction()) {
            Iterator<AccessPointItem> updatesIt = updates.iterator();
            while (transResult == MAX_TRANSACTION_STATEMENTS) {
                transStart();

                try {
                    // A new statement is compiled for each transaction and closed before the
                    // transaction ends.
                    SQLiteStatement setAccessPointStmt = createSetSqlStatement(mDB);
                    try {
                        transResult = update(setAccessPointStmt, MAX_TRANSACTION_STATEMENTS,
                                updatesIt);
                        if (transResult != -1) {
                            numSuccess += transResult;
                        } else {
                            hotspotLog(TAG, Log.ERROR, "update() - update failed.");

                            // Stop trying to update even if we still have
                            // pending updates. Typically if we fail, we have
                            // failed the whole run.
                            return false;
                        }
                    } finally {
                        setAccessPointStmt.close();
                    }

                    // Marking the transaction successful makes transEnd commit it; a failed batch
                    // returns before reaching this line.
                    transSuccessful();
                } finally {
                    transEnd();
                }
            }

            // Returns true only when the number of rows written equals the collection's size.
            int totalUpdateCount = updates.size();
            if (numSuccess == totalUpdateCount) {
                ret = true;
            } else {
                hotspotLog(TAG, Log.WARN, String.format(Locale.US,
                        "update() - applied %d out of %d updates.", numSuccess, totalUpdateCount));
            }
        } else {
            hotspotLog(TAG, Log.ERROR,
                    "update(): db not in good state.  Needs to be open and not in a transaction.");
        }

        return ret;
    }

    /**
     * Looks up by the hex form of the SSID, so it finds only rows stored under that same form. A
     * null ssid throws NullPointerException before any lock is taken.
     */
    public AccessPointItem get(SSID ssid) {

        return get(ssid.getHexSsid(), ssid.getBssid());
    }

    /**
     * Matches ssid and bssid exactly and case-sensitively. Returns null when the database is not
     * open, when either key is null, when no row matches, or after an exception, which also sets
     * mErrors.
     */
    public synchronized AccessPointItem get(String ssid, String bssid) {
        AccessPointItem ret = null;

        if (mDB != null && ssid != null && bssid != null) {
            hotspotLog(TAG, Log.INFO, "get(): " + ssid + ", " + bssid);

            Cursor cur = null;
            try {
                String[] columns = {
                        "rssi", "secure", "lat", "lon", "alt", "acc", "msg", "lastCheck"
                };

                cur = mDB.query(ACCESSPOINT_TABLE, columns, "ssid = ? and bssid = ?",
                        new String[] { ssid, bssid }, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Integer rssi = cur.isNull(0) ? null : cur.getInt(0);
                    Boolean secure = cur.isNull(1) ? null : cur.getInt(1) != 0;
                    Double lat = cur.isNull(2) ? null : cur.getDouble(2);
                    Double lon = cur.isNull(3) ? null : cur.getDouble(3);
                    Double alt = cur.isNull(4) ? null : cur.getDouble(4);
                    Float acc = cur.isNull(5) ? null : (float) cur.getDouble(5);
                    String msg = cur.isNull(6) ? null : cur.getString(6);
                    // set always binds lastCheck, so unlike the other columns it is read without a
                    // null check.
                    long lastCheck = cur.getLong(7);

                    Location loc = new Location(TAG);

                    // Location is unhappy with 'null' values. Unfortunately,
                    // null values are valid entries in the db - meaning that we
                    // don't have a value for the field.
                    try {
                        // If any of the four values is null, unboxing it throws and the location
                        // is dropped. So a Location is returned only when accuracy, latitude,
                        // longitude and altitude are all stored, which matches the all-or-nothing
                        // write in set.
                        loc.setAccuracy(acc.floatValue());
                        loc.setLatitude(lat);
                        loc.setLongitude(lon);
                        loc.setAltitude(alt);
                    } catch (NullPointerException npe) {
                        loc = null;
                    }

                    ret = new AccessPointItem(ssid, bssid, rssi, secure, loc, msg, lastCheck);
                } else {
                    if (cur != null) {
                        // The cursor is nulled after closing so the finally block does not close
                        // it a second time.
                        cur.close();
                        cur = null;
                    }
                }
            } catch (Exception e) {
                hotspotLog(TAG, Log.ERROR, "Exception in get(): " + e);
                hotspotLogStackTrace(TAG, e);

                mErrors = true;
                ret = null;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } else {
            hotspotLog(TAG, Log.ERROR, "get: null due to BAD PARAMETER");
        }

        return ret;
    }

    /**
     * Joins the two keys with an underscore; for example, ssid "ab" and bssid "0011" give
     * "ab_0011". getAll keys its map this way.
     */
    public static String constructKey(String ssid, String bssid) {

        return ssid + "_" + bssid;
    }

    /**
     * Returns an empty map when the table has no rows, and null when the database is not open or
     * after an exception, which also sets mErrors. A map that was partly filled is discarded on
     * failure.
     */
    public synchronized Map<String, AccessPointItem> getAll() {
        Map<String, AccessPointItem> ret = null;

        if (mDB == null) {
            hotspotLog(TAG, Log.ERROR, "get: null due to BAD PARAMETER");
        } else {
            hotspotLog(TAG, Log.INFO, "getAll()");

            Cursor cur = null;
            ret = new HashMap<String, AccessPointItem>();

            try {
                String[] columns = {
                        "ssid", "bssid", "rssi", "secure", "lat", "lon", "alt", "acc", "msg",
                        "lastCheck"
                };

                cur = mDB.query(ACCESSPOINT_TABLE, columns, null, null, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    do {
                        String ssid = cur.getString(0);
                        String bssid = cur.getString(1);
                        Integer rssi = cur.isNull(2) ? null : cur.getInt(2);
                        Boolean secure = cur.isNull(3) ? null : cur.getInt(3) != 0;
                        Double lat = cur.isNull(4) ? null : cur.getDouble(4);
                        Double lon = cur.isNull(5) ? null : cur.getDouble(5);
                        Double alt = cur.isNull(6) ? null : cur.getDouble(6);
                        Float acc = cur.isNull(7) ? null : (float) cur.getDouble(7);
                        String msg = cur.isNull(8) ? null : cur.getString(8);
                        long lastCheck = cur.getLong(9);

                        Location loc = new Location(TAG);

                        // Location is unhappy with 'null' values. Unfortunately,
                        // null values are valid entries in the db - meaning that we
                        // don't have a value for the field.
                        try {
                            loc.setAccuracy(acc.floatValue());
                            loc.setLatitude(lat);
                            loc.setLongitude(lon);
                            loc.setAltitude(alt);
                        } catch (NullPointerException npe) {
                            loc = null;
                        }

                        String itemKey = constructKey(ssid, bssid);
                        AccessPointItem item = new AccessPointItem(ssid, bssid, rssi, secure, loc,
                                msg, lastCheck);
                        ret.put(itemKey, item);
                    } while (cur.moveToNext());
                } else {
                    if (cur != null) {
                        cur.close();
                        cur = null;
                    }
                }
            } catch (Exception e) {
                hotspotLog(TAG, Log.ERROR, "Exception in getAll(): " + e);
                hotspotLogStackTrace(TAG, e);

                mErrors = true;
                ret = null;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        return ret;
    }

    /**
     * Returns true only when exactly one row was removed, so a missing entry gives false.
     * Exceptions from the delete are not caught here.
     */
    public synchronized boolean delete(String ssid, String bssid) {
        boolean ret = true;

        if (mDB != null && ssid != null && bssid != null) {
            int r = mDB.delete(ACCESSPOINT_TABLE, "ssid = ? and bssid = ?",
                    new String[] { ssid, bssid });
            if (r != 1) {
                ret = false;
            }
        } else {
            hotspotLog(TAG, Log.ERROR, "delete: bad parameter.");

            ret = false;
        }

        return ret;
    }

    /**
     * Empties the table by dropping and recreating it rather than deleting its rows. Exceptions
     * reach the caller.
     */
    public synchronized void deleteAll() {
        if (mDB == null) {
            hotspotLog(TAG, Log.ERROR, "deleteAll: db null.");
        } else {

            hotspotLog(TAG, Log.INFO, "deleteAll");

            mDB.execSQL(DROP_ACCESSPOINT_TABLE);
            mDB.execSQL(CREATE_ACCESSPOINT_TABLE);
        }
    }

    public synchronized boolean isOpen() {
        return (mDB != null && mDB.isOpen());
    }

    /**
     * Exceptions are only logged, so update carries on with its batch even if the transaction
     * failed to begin.
     */
    private synchronized void transStart() {
        try {
            mDB.beginTransaction();
        } catch (Exception e) {
            hotspotLog(TAG, "Exception in transStart: " + e);
        }
    }

    private synchronized void transEnd() {
        try {
            mDB.endTransaction();
        } catch (Exception e) {
            hotspotLog(TAG, "Exception in transEnd: " + e);
        }
    }

    private synchronized void transSuccessful() {
        try {
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            hotspotLog(TAG, "Exception in transSuccessful: " + e);
        }
    }

    /**
     * Any exception, including one from a null mDB, is logged and reported as not in a
     * transaction.
     */
    private synchronized boolean inTransaction() {
        boolean ret = false;

        try {
            ret = mDB.inTransaction();
        } catch (Exception e) {
            hotspotLog(TAG, "Exception in inTransaction: " + e);
        }

        return ret;
    }
}
