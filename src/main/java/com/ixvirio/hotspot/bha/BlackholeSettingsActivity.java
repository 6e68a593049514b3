/*
 * Shows the blackhole avoidance switch and a button that forgets remembered networks. Both act on
 * the Blackhole singleton: changing the switch sets the flag and updates the policy, and clicking
 * the button clears the sign-in entries.
 */
package com.ixvirio.hotspot.bha;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixvirio.hotspot.service.R;

/**
 * Blackhole avoidance settings: turn it on or off (stored in policy as "blackhole-avoidance") and
 * forget the networks the user chose to remember. Both are disabled until the service has
 * initialised Blackhole.
 */
public class BlackholeSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ds_blackhole_menu);

        Blackhole bh = Blackhole.getInstance();
        // Blackhole has no context until the service has set it up. Until then the box shows
        // unchecked and neither preference can be used.
        boolean ready = bh.getContext() != null;
        CheckBoxPreference enable = (CheckBoxPreference) findPreference("blackhole_avoidance");
        Preference clear = findPreference("blackhole_clear_signin");
        enable.setChecked(ready && bh.isBlackholeAvoidanceEnabled());
        enable.setEnabled(ready);
        clear.setEnabled(ready);
        enable.setOnPreferenceChangeListener(this);
        clear.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        Blackhole bh = Blackhole.getInstance();
        bh.setBlackholeAvoidanceEnabled((Boolean) newValue);
        bh.updatePolicy();
        // Returning true lets the checkbox take the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Blackhole.getInstance().clearSigninEntries();
        // True marks the click as handled.
        return true;
    }
}
