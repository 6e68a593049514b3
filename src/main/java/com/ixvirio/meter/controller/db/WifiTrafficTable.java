/*
 * Supplies the TrafficTable name and content URI for the testWifi table. It builds the URI lazily
 * from the provider authority and caches it in a static field shared by all instances.
 */
package com.ixvirio.meter.controller.db;

import android.net.Uri;

/**
 * Abstraction for wifi traffic table.
 */
public class WifiTrafficTable implements TrafficTable {
    private static final String DATABASE_TABLE = "testWifi";
    private static Uri CONTENT_URI = null;

    @Override
    public String getDatabaseName() {
        return DATABASE_TABLE;
    }

    @Override
    public Uri getContentUri() {
        if ((CONTENT_URI == null) && (DataboosterContentProvider.AUTHORITY != null)) {
            CONTENT_URI = Uri.parse("content://" + DataboosterContentProvider.AUTHORITY
                    + "/" + DATABASE_TABLE);
        }
        return CONTENT_URI;
    }

}
