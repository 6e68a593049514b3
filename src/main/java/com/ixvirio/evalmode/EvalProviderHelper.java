/*
 * Wraps EvalProvider in one private query method that adds the limit parameter, sorts by
 * descending _id and turns each cursor row into an EvalEventData. The public methods differ only
 * in their selection on _id or type and in their count. latestOfType asks for one row and unwraps
 * it, giving null for both an empty and a failed result.
 */
package com.ixvirio.evalmode;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the eval log from EvalProvider. Every list comes newest first. A null context, a missing
 * provider or a failed query gives null.
 */
public class EvalProviderHelper {
	private static final String TAG = "EvalProviderHelper";
	/**
	 * Sorting by _id follows insert order, not the stored time value.
	 */
	private static final String NEWEST_FIRST = EvalProvider.COL_ID + " DESC";

	public static List<EvalEventData> getLatestEvents(Context ctx, int count) {
		return query(ctx, null, null, count);
	}

	/** Events newer than id. */
	public static List<EvalEventData> getLatestEventsFromId(Context ctx, int id) {
		// No limit, so every newer event comes back; with id 10 and events up to 14 the list is
		// 14, 13, 12, 11.
		return query(ctx, EvalProvider.COL_ID + " > ?", new String[] { String.valueOf(id) }, -1);
	}

	/** Up to count events older than id. */
	public static List<EvalEventData> getOlderEventsFromId(Context ctx, int count, int id) {
		return query(ctx, EvalProvider.COL_ID + " < ?", new String[] { String.valueOf(id) }, count);
	}

	public static EvalEventData getLatestWifiStatus(Context ctx) {
		return latestOfType(ctx, EvalEventData.EVAL_MSG_TYPE_WIFI_STATS);
	}

	public static EvalEventData getLatestMobileStatus(Context ctx) {
		return latestOfType(ctx, EvalEventData.EVAL_MSG_TYPE_MOBILE_STATS);
	}

	private static EvalEventData latestOfType(Context ctx, int type) {
		List<EvalEventData> l = query(ctx, EvalProvider.COL_TYPE + " = ?",
				new String[] { String.valueOf(type) }, 1);
		return (l == null || l.isEmpty()) ? null : l.get(0);
	}

	/** A negative limit returns every match. */
	private static List<EvalEventData> query(Context ctx, String selection, String[] args, int limit) {
		if (ctx == null) {
			return null;
		}
		// A limit of 0 is still sent, as LIMIT 0, and yields an empty list.
		Uri uri = limit < 0 ? EvalProvider.CONTENT_URI : EvalProvider.CONTENT_URI.buildUpon()
				.appendQueryParameter(EvalProvider.PARAM_LIMIT, String.valueOf(limit)).build();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(uri, null, selection, args, NEWEST_FIRST);
			if (c == null) {
				return null;
			}
			List<EvalEventData> events = new ArrayList<EvalEventData>();
			while (c.moveToNext()) {
				events.add(new EvalEventData(c));
			}
			return events;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "query failed: " + e.toString());
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
