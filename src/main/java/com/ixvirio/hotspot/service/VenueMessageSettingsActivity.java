package com.ixvirio.hotspot.service;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user switch venue messages on or off and pick their sound. The values go to the file
 * VenueMessage reads (VenueMessage.SETTINGS_BUNDLE), under its keys.
 */
public class VenueMessageSettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("venuemessagesettings");
		addPreferencesFromResource(R.xml.ds_venue_message_menu);
	}
}
