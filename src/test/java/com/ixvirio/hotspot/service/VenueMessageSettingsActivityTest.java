/*
 * Checks that unchecking venue messages writes false under "venue_message_enabled" in the
 * "venuemessagesettings" preferences and disables the sound preference along with it.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VenueMessageSettingsActivityTest
{
	@Test
	public void switchingVenueMessagesOffStoresItWhereVenueMessageReadsIt()
	{
		VenueMessageSettingsActivity activity =
				Robolectric.buildActivity(VenueMessageSettingsActivity.class).setup().get();
		CheckBoxPreference enabled = (CheckBoxPreference) activity.findPreference("venue_message_enabled");
		Preference sound = activity.findPreference("venue_message_sound");
		assertTrue(enabled.isChecked());
		assertTrue(sound.isEnabled());

		enabled.performClick(activity.getPreferenceScreen());

		SharedPreferences prefs = activity.getSharedPreferences("venuemessagesettings", 0);
		// The default of true means this assertion only passes if false was actually stored.
		assertFalse(prefs.getBoolean("venue_message_enabled", true));
		// The sound setting depends on the enabled box, so it is greyed out once messages are off.
		assertFalse(sound.isEnabled());
	}
}
