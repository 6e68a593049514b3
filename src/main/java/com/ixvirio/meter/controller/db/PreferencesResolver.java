/*
 * Stores typed settings as text rows in the provider's key/value table. Each put converts its
 * value with String.valueOf and inserts it through the ContentResolver, relying on insert or
 * replace to overwrite an existing key. Each getter goes through one private query for a key's
 * value and parses the result, returning a default when the key is absent.
 */
package com.ixvirio.meter.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

public final class PreferencesResolver {

	private PreferencesResolver() {}

	/**
	 * Creates a new ContentValues on each call, holding the two columns that the provider's
	 * insertSimpleData reads.
	 */
	private static ContentValues cacheAndGetValues(String key, String value) {
		final ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		return cv;
	}

	public synchronized static void remove(final ContentResolver cr,
			final String key) {
		cr.delete(SimpleDataTable.getContentUri(), "key=?",
				new String[] { key });
	}

	/**
	 * Each key gets its own delete and its own change notification.
	 */
	public static void remove(final ContentResolver cr,
			final String[] counterNames) {
		for (String key : counterNames) {
			remove(cr, key);
		}
	}

	public static void putString(final ContentResolver cr,
			final String key, final String value) {
		cr.insert(SimpleDataTable.getContentUri(), cacheAndGetValues(key, value));
	}

	public static void putInt(final ContentResolver cr, final String key,
			final int value) {
		cr.insert(SimpleDataTable.getContentUri(),
				cacheAndGetValues(key, String.valueOf(value)));
	}

	public static void putLong(final ContentResolver cr,
			final String key, final long value) {
		cr.insert(SimpleDataTable.getContentUri(),
				cacheAndGetValues(key, String.valueOf(value)));
	}

	public static void putBoolean(final ContentResolver cr,
			final String key, final boolean value) {
		cr.insert(SimpleDataTable.getContentUri(),
				cacheAndGetValues(key, String.valueOf(value)));
	}

	/**
	 * The key column is unique, so at most one row matches; a null cursor or an empty result gives
	 * null.
	 */
	private static String getString(final ContentResolver cr,
			final String key) {
		Cursor c = null;
		try {
			c = cr.query(SimpleDataTable.getContentUri(),
					new String[] { "value" }, "key = ?",
					new String[] { key }, null);
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				return c.getString(0);
			}
			return null;
		} finally {
			closeCursorSafely(c);
		}
	}

	public synchronized static boolean contains(final ContentResolver cr,
			final String key) {
		return getString(cr, key) != null;
	}

	/**
	 * A missing key gives 0; a stored value that is not a decimal int throws NumberFormatException
	 * to the caller.
	 */
	public static int getInt(final ContentResolver cr,
			final String key) {
		String res = getString(cr, key);
		return (res == null) ? 0 : Integer.valueOf(res);
	}

	public static long getLong(final ContentResolver cr,
			final String key) {
		String res = getString(cr, key);
		return (res == null) ? 0 : Long.valueOf(res);
	}

	/**
	 * Boolean.valueOf never throws: only a case-insensitive "true" gives true, and any other text
	 * gives false.
	 */
	public static boolean getBoolean(final ContentResolver cr,
			final String key) {
		String res = getString(cr, key);
		return (res == null) ? false : Boolean.valueOf(res);
	}

	public static boolean getBoolean(final ContentResolver cr,
			final String key, final boolean defaultValue) {
		String res = getString(cr, key);
		return (res != null) ? Boolean.valueOf(res) : defaultValue;
	}

	public static int getInt(final ContentResolver cr,
			final String key, final int defaultValue) {
		String res = getString(cr, key);
		return (res != null) ? Integer.valueOf(res) : defaultValue;
	}

	public static long getLong(final ContentResolver cr,
			final String key, final long defaultValue) {
		String res = getString(cr, key);
		return (res != null) ? Long.valueOf(res) : defaultValue;
	}

	public synchronized static String getString(final ContentResolver cr,
			final String key, final String defaultValue) {
		String res = getString(cr, key);
		return (res != null) ? res : defaultValue;
	}

	/**
	 * Also used by the provider's upgrade code; it skips null cursors and cursors that are already
	 * closed.
	 */
	public static void closeCursorSafely(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
