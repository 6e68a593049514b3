/*
 * Shows a preferences screen whose four check boxes (none, daily, weekly, monthly) act as one
 * single-choice setting for usage summary notifications, kept in the private
 * "usagesummarysettings" preferences file. onCreate reads each flag, falling back to
 * UsageSummary.isDefault for any flag not yet stored. It writes all four back, attaches this
 * activity as the change listener, and checks exactly one box. On each user click,
 * onPreferenceChange re-applies the one-checked-box rule to the screen and stores the same
 * exclusive choice. It then reports the key to AnalyticsReporter and asks HotspotService to
 * re-evaluate its usage summary schedule.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;

public class UsageSummarySettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
  private static final String TAG = "UsageSummarySettingsActivity";

  /**
   * Created at the end of onCreate; onPreferenceChange uses it, and that only runs on user clicks
   * after onCreate has returned.
   */
  private AnalyticsReporter mAnalyticsReporter;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Request for the app icon in the action bar - api < 11
    Boolean displayLogo = this.getResources().getBoolean(
        R.bool.ds_display_app_logo_in_title_all_platforms);

    // requestWindowFeature must run before any content is added, so this check comes ahead of
    // super.onCreate and addPreferencesFromResource.
    if (displayLogo && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      // Request for the app icon in the action bar
      requestWindowFeature(Window.FEATURE_LEFT_ICON);
    }

    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.ds_usage_summary_menu);

    SharedPreferences prefs = getSharedPreferences("usagesummarysettings",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // A flag never stored takes its default from UsageSummary.isDefault, so on first launch the
    // screen reflects the built-in schedule.
    boolean summaryNone = prefs.getBoolean(
        "usage_summary_none",
        UsageSummary.isDefault(this, "none"));

    boolean summaryDaily = prefs.getBoolean(
        "usage_summary_daily",
        UsageSummary.isDefault(this, "daily"));

    boolean summaryWeekly = prefs.getBoolean(
        "usage_summary_weekly",
        UsageSummary.isDefault(this, "weekly"));

    boolean summaryMonthly = prefs.getBoolean(
        "usage_summary_monthly",
        UsageSummary.isDefault(this, "monthly"));

    // Persist the effective values so defaults become explicit settings
    editor.putBoolean("usage_summary_none", summaryNone);

    editor.putBoolean("usage_summary_daily", summaryDaily);

    editor.putBoolean("usage_summary_weekly", summaryWeekly);

    editor.putBoolean("usage_summary_monthly", summaryMonthly);

    // apply writes in the background; nothing later in onCreate reads these values back from the
    // file, so waiting is not needed.
    editor.apply();

    // Add listeners to our usage summary preferences
    CheckBoxPreference prefNone = (CheckBoxPreference) findPreference("usage_summary_none");

    CheckBoxPreference prefDaily = (CheckBoxPreference) findPreference("usage_summary_daily");

    CheckBoxPreference prefWeekly = (CheckBoxPreference) findPreference("usage_summary_weekly");

    CheckBoxPreference prefMonthly = (CheckBoxPreference) findPreference("usage_summary_monthly");

    // setChangeListener skips any key the XML does not define, so a missing check box only loses
    // its listener instead of causing an exception here.
    setChangeListener(prefNone);
    setChangeListener(prefDaily);
    setChangeListener(prefWeekly);
    setChangeListener(prefMonthly);

    // If several stored flags are true, the first in the order none, daily, weekly, monthly wins
    // on screen. For example, daily=true and weekly=true shows Daily checked and Weekly unchecked.
    // If all four are false, no box is touched and the XML state stands.
    if (summaryNone)
      setPreferenceRadioButton(prefNone);
    else if (summaryDaily)
      setPreferenceRadioButton(prefDaily);
    else if (summaryWeekly)
      setPreferenceRadioButton(prefWeekly);
    else if (summaryMonthly)
      setPreferenceRadioButton(prefMonthly);

    // Create analytics reporter object for tracking
    mAnalyticsReporter = new AnalyticsReporter(this);
  }

  private void setChangeListener(CheckBoxPreference pref)
  {
    if (pref != null)
      pref.setOnPreferenceChangeListener(this);
  }

  /**
   * Looks up all four check boxes again and checks only the one equal to the given preference. A
   * preference that matches none of them leaves every box unchanged.
   */
  private void setPreferenceRadioButton(Preference preference)
  {
    CheckBoxPreference prefNone = (CheckBoxPreference) findPreference("usage_summary_none");

    CheckBoxPreference prefDaily = (CheckBoxPreference) findPreference("usage_summary_daily");

    CheckBoxPreference prefWeekly = (CheckBoxPreference) findPreference("usage_summary_weekly");

    CheckBoxPreference prefMonthly = (CheckBoxPreference) findPreference("usage_summary_monthly");

    // Check the one they pressed and uncheck the others.
    // This gives us a friendly radio button feel.
    if (preference.equals(prefNone))
    {
      prefNone.setChecked(true);
      prefDaily.setChecked(false);
      prefWeekly.setChecked(false);
      prefMonthly.setChecked(false);
    }
    else if (preference.equals(prefDaily))
    {
      prefNone.setChecked(false);
      prefDaily.setChecked(true);
      prefWeekly.setChecked(false);
      prefMonthly.setChecked(false);
    }
    else if (preference.equals(prefWeekly))
    {
      prefNone.setChecked(false);
      prefDaily.setChecked(false);
      prefWeekly.setChecked(true);
      prefMonthly.setChecked(false);
    }
    else if (preference.equals(prefMonthly))
    {
      prefNone.setChecked(false);
      prefDaily.setChecked(false);
      prefWeekly.setChecked(false);
      prefMonthly.setChecked(true);
    }
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // Stays false when a box is being unchecked. Returning false tells the framework not to apply
    // the new value, so the box that setPreferenceRadioButton just re-checked stays checked.
    boolean handled = false;

    SharedPreferences prefs = getSharedPreferences("usagesummarysettings",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    String key = preference.getKey();
    // Check box preferences deliver their new state as a Boolean, which this cast relies on.
    boolean bNewValue = ((Boolean) newValue).booleanValue();

    // Check the one they pressed and uncheck the others.
    setPreferenceRadioButton(preference);

    if (bNewValue)
    {
      // An unrecognised key writes nothing, but it still triggers initUsageSummary and returns
      // true.
      switch (key)
      {
      case "usage_summary_none":
        mAnalyticsReporter.settingPressed(key, true);

        editor.putBoolean("usage_summary_none",
            true);

        editor.putBoolean("usage_summary_daily",
            false);

        editor.putBoolean("usage_summary_weekly",
            false);

        editor.putBoolean("usage_summary_monthly",
            false);

        // commit writes synchronously, so the new exclusive flags are stored before
        // initUsageSummary is called below.
        editor.commit();

        Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - None Selected");
        break;

      case "usage_summary_daily":
        mAnalyticsReporter.settingPressed(key, true);

        editor.putBoolean("usage_summary_none",
            false);

        editor.putBoolean("usage_summary_daily",
            true);

        editor.putBoolean("usage_summary_weekly",
            false);

        editor.putBoolean("usage_summary_monthly",
            false);

        editor.commit();

        Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - Daily Selected");
        break;

      case "usage_summary_weekly":
        mAnalyticsReporter.settingPressed(key, true);

        editor.putBoolean("usage_summary_none",
            false);

        editor.putBoolean("usage_summary_daily",
            false);

        editor.putBoolean("usage_summary_weekly",
            true);

        editor.putBoolean("usage_summary_monthly",
            false);

        editor.commit();

        Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - Weekly Selected");
        break;

      case "usage_summary_monthly":
        mAnalyticsReporter.settingPressed(key, true);

        editor.putBoolean("usage_summary_none",
            false);

        editor.putBoolean("usage_summary_daily",
            false);

        editor.putBoolean("usage_summary_weekly",
            false);

        editor.putBoolean("usage_summary_monthly",
            true);

        editor.commit();

        Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - Monthly Selected");
        break;
      }

      // Any exception from the service call is logged only; the change is still reported as
      // handled, so the screen and stored flags keep the new choice.
      try
      {
        // Tell the HotspotService to check its usage summary 
        // schedule to see if we should init
        HotspotService.getInstance().initUsageSummary();
      }
      catch (Exception error)
      {
        Hotspot.hotspotLog(TAG, "Exception calling initUsageSummary: " + error.toString());
      }

      handled = true;
    }

    return (handled);
  }
}
