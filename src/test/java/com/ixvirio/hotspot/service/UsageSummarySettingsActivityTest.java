/*
 * Checks that the usage summary screen keeps exactly one of its four period boxes checked, stores
 * that choice where UsageSummary reads it, and that a running HotspotService sets an alarm one
 * period ahead. state puts the checkbox flags and the stored flags side by side as two four-digit
 * strings, and alarmInDays looks for a shadow alarm exactly that many days from now.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UsageSummarySettingsActivityTest
{
	/**
	 * The order here must match the getter order in state (none, daily, weekly, monthly), so that
	 * both halves compare digit by digit.
	 */
	private static final String[] KEYS = { "usage_summary_none", "usage_summary_daily", "usage_summary_weekly",
			"usage_summary_monthly" };

	/** The checked boxes and the stored choice, e.g. "0010 0010" for weekly */
	private static String state(PreferenceActivity a)
	{
		String boxes = "", stored = "";
		for (String key : KEYS)
		{
			boxes += ((CheckBoxPreference) a.findPreference(key)).isChecked() ? "1" : "0";
		}
		stored += UsageSummary.getNoneEnabled(a) ? "1" : "0";
		stored += UsageSummary.getDailyEnabled(a) ? "1" : "0";
		stored += UsageSummary.getWeeklyEnabled(a) ? "1" : "0";
		stored += UsageSummary.getMonthlyEnabled(a) ? "1" : "0";
		return boxes + " " + stored;
	}

	private static void click(PreferenceActivity a, String key)
	{
		// Clicking through the preference screen toggles the box as a tap would and runs its
		// change handling.
		a.findPreference(key).performClick(a.getPreferenceScreen());
	}

	/** Whether the service has set an alarm for this many days from now */
	private static boolean alarmInDays(Context c, int days)
	{
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
		{
			// Compares exact milliseconds, e.g. 7 days is 604800000, so it only matches if the
			// clock has not moved since the alarm was set.
			if (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() == days * 86400000L)
				return true;
		}
		return false;
	}

	private final ServiceController<HotspotService> mService = Robolectric.buildService(HotspotService.class);

	@After
	public void stopService()
	{
		mService.destroy();
	}

	@Test
	public void usageSummaryKeepsExactlyOnePeriodChosenAndTheServiceSchedulesIt()
	{
		// The service is created before any click, so it is running when a changed choice needs an
		// alarm.
		HotspotService service = mService.create().get();
		UsageSummarySettingsActivity a = Robolectric.buildActivity(UsageSummarySettingsActivity.class).setup().get();
		assertEquals("resource default: none", "1000 1000", state(a));

		click(a, "usage_summary_weekly");
		assertEquals("0010 0010", state(a));
		assertTrue(alarmInDays(service, 7));
		// A second click would uncheck weekly, leaving no period; the expected state shows the
		// choice stays.
		click(a, "usage_summary_weekly");
		assertEquals("unchecking the chosen period keeps it", "0010 0010", state(a));
		click(a, "usage_summary_daily");
		assertEquals("0100 0100", state(a));
		assertTrue(alarmInDays(service, 1));

		// A freshly built activity must show the stored daily choice, not the resource default.
		UsageSummarySettingsActivity again = Robolectric.buildActivity(UsageSummarySettingsActivity.class).setup().get();
		assertEquals("0100 0100", state(again));
	}
}
