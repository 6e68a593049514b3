/*
 * Wraps one named, private SharedPreferences file with typed get and put overloads, so callers
 * pass a key and a default or a value instead of handling the editor. The constructor opens the
 * file and, unless readOnly is true, creates a single editor that every put and remove writes
 * into. Each two-argument put forwards to its three-argument twin with commit set to true, so the
 * value is written to storage at once.
 */
package com.ixvirio.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

	private String mBundle;
	private Context mCtx;
	private SharedPreferences mSp;
	private SharedPreferences.Editor mSpEdit;
	private static final String TAG = "PrefsHelper";

	/**
	 * With readOnly true, mSpEdit stays null, so only the get methods may be called on that
	 * instance.
	 */
	public PrefsHelper(Context ctx, String bundle, boolean readOnly) {
		mCtx = ctx;
		mBundle = bundle;
		mSp = ctx.getSharedPreferences(bundle, Context.MODE_PRIVATE);
		if (readOnly == true) {
			mSpEdit = null;
		} else {
			mSpEdit = mSp.edit();
		}
	}
	
	public int get(String key, int default_value) {
		return mSp.getInt(key, default_value);
	}

	public long get(String key, long default_value) {
		return mSp.getLong(key, default_value);
	}

	public boolean get(String key, boolean default_value) {
		return mSp.getBoolean(key, default_value);
	}
	
	public String get(String key, String default_value) {
		return mSp.getString(key, default_value);
	}
	
	public void put(String key, int value) {
		put(key, value, true);
	}

	public void put(String key, long value) {
		put(key, value, true);
	}

	public void put(String key, boolean value) {
		put(key, value, true);
	}

	public void put(String key, String value) {
		put(key, value, true);
	}
	
	/**
	 * With commit false the value stays pending in the shared editor until a later put with commit
	 * true saves it along with everything queued before.
	 */
	public void put(String key, int value, boolean commit) {
		mSpEdit.putInt(key, value);
		if (commit == true) {
			mSpEdit.commit();
		}
	}

	public void put(String key, long value, boolean commit) {
		mSpEdit.putLong(key, value);
		if (commit == true) {
			mSpEdit.commit();
		}
	}

	public void put(String key, boolean value, boolean commit) {
		mSpEdit.putBoolean(key, value);
		if (commit == true) {
			mSpEdit.commit();
		}
	}

	public void put(String key, String value, boolean commit) {
		mSpEdit.putString(key, value);
		if (commit == true) {
			mSpEdit.commit();
		}
	}

	/**
	 * The removal is only queued in the editor and is not committed here; it takes effect when a
	 * later put commits.
	 */
	public void remove(String key) {
		mSpEdit.remove(key);
	}
}
