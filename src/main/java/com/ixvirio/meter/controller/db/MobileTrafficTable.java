/*
 * Names the mobile traffic table and builds its content URI once the provider authority is known.
 */
package com.ixvirio.meter.controller.db;

import android.net.Uri;

public class MobileTrafficTable implements TrafficTable {

	private static final String DATABASE_TABLE = "testMobile";
	private static Uri CONTENT_URI = null;

	@Override
	public String getDatabaseName() {
		return DATABASE_TABLE;
	}

	@Override
	public Uri getContentUri() {
		// Null until AUTHORITY is set; after that the URI is cached statically.
		if (CONTENT_URI == null
				&& DataboosterContentProvider.AUTHORITY != null) {
			CONTENT_URI = Uri.parse("content://"
					+ DataboosterContentProvider.AUTHORITY + '/'
					+ DATABASE_TABLE);
		}
		return CONTENT_URI;
	}

}
