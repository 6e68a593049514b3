package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The counters of the aggregate analytics report (the X-DS-AGGREGATE header). They are kept in
 * SharedPreferences, so every instance in the app sees the same values and they survive a
 * restart until a report succeeds and clears them.
 */
public class AnalyticsReporter
{
	private static final String PREFS = "analytics-reporter";
	private static final Object sLock = new Object();

	private final SharedPreferences mPrefs;

	public AnalyticsReporter(Context context)
	{
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void setValue(String key, long value)
	{
		synchronized (sLock)
		{
			mPrefs.edit().putLong(key, value).apply();
		}
	}

	public void incValue(String key)
	{
		synchronized (sLock)
		{
			mPrefs.edit().putLong(key, mPrefs.getLong(key, 0) + 1).apply();
		}
	}

	/**
	 * Records the state the user set a setting to: 1 for on, 0 for off.
	 */
	public void settingPressed(String key, boolean enabled)
	{
		setValue(key, enabled ? 1 : 0);
	}

	public void setToZeroIfNotPresent(String... keys)
	{
		synchronized (sLock)
		{
			SharedPreferences.Editor e = mPrefs.edit();
			for (String key : keys)
			{
				if (!mPrefs.contains(key))
				{
					e.putLong(key, 0);
				}
			}
			e.apply();
		}
	}

	/**
	 * @return every value as one JSON object, e.g. {"mode":1,"ltemg":3}
	 */
	public String getJSON()
	{
		synchronized (sLock)
		{
			return new JSONObject(mPrefs.getAll()).toString();
		}
	}

	public void clear()
	{
		synchronized (sLock)
		{
			mPrefs.edit().clear().apply();
		}
	}
}
