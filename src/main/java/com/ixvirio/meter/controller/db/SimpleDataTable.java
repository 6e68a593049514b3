/*
 * Holds the simpleData table name and its column names, and builds the table's content URI from
 * the provider authority. The URI is cached once the authority is known.
 */
package com.ixvirio.meter.controller.db;

import android.net.Uri;

/**
 * Abstraction for simpleData table.
 */
public class SimpleDataTable {
    private static final String DATABASE_TABLE = "simpleData";
    private static Uri CONTENT_URI = null;
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_UID = "_id";

    public static String getDatabaseName() {
        return DATABASE_TABLE;
    }

    /**
     * The content:// style URL for this table
     */
    public static Uri getContentUri() {
        // The URI stays null until DataboosterContentProvider.AUTHORITY is set. The first call
        // after that parses and caches it, and later calls return the cached value.
        if ((CONTENT_URI == null) && (DataboosterContentProvider.AUTHORITY != null)) {
            CONTENT_URI = Uri.parse("content://" + DataboosterContentProvider.AUTHORITY
                    + "/" + DATABASE_TABLE);
        }
        return CONTENT_URI;
    }

}
