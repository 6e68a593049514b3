package com.ixvirio.meter.controller.db;

import android.net.Uri;

/**
 * A traffic table of the databooster provider: its table name and content URI.
 */
public interface TrafficTable {

	String getDatabaseName();

	Uri getContentUri();
}
