package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Static accessors for the usage summary period choices stored in the "usagesummarysettings"
 * preferences.
 */
public class UsageSummary {

    // TAG for all UsageSummary Messages
    private static final String TAG = "UsageSummary";

    // Shared Preference Bundle for Usage Summary Settings.
    public static final String SETTINGS_BUNDLE = "usagesummarysettings";

    // Usage Summary Settings keys
    public static final String KEY_USAGE_SUMMARY_NONE = "usage_summary_none";
    public static final String KEY_USAGE_SUMMARY_DAILY = "usage_summary_daily";
    public static final String KEY_USAGE_SUMMARY_WEEKLY = "usage_summary_weekly";
    public static final String KEY_USAGE_SUMMARY_MONTHLY = "usage_summary_monthly";

    // Check if the string is equal to the default summary period from resources.
    static boolean isDefault(Context context, String period) {
        // Case-insensitive, so a resource value of "Daily" matches "daily".
        String dflt = context.getString(R.string.ds_usage_summary_default_period);
        return dflt.equalsIgnoreCase(period);
    }

    // Check if none summary period is enabled.
    public static boolean getNoneEnabled(Context appCtx) {
        SharedPreferences prefs =
                appCtx.getSharedPreferences(UsageSummary.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        // An unset key falls back to whether this period is the resource default. Before anything
        // is saved, at most one of the four period getters reads true.
        return prefs.getBoolean(KEY_USAGE_SUMMARY_NONE, isDefault(appCtx, "none"));
    }

    // Check if daily summary period is enabled.
    public static boolean getDailyEnabled(Context appCtx) {
        SharedPreferences prefs =
                appCtx.getSharedPreferences(UsageSummary.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_USAGE_SUMMARY_DAILY, isDefault(appCtx, "daily"));
    }

    // Check if weekly summary period is enabled.
    public static boolean getWeeklyEnabled(Context appCtx) {
        SharedPreferences prefs =
                appCtx.getSharedPreferences(UsageSummary.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_USAGE_SUMMARY_WEEKLY, isDefault(appCtx, "weekly"));
    }

    // Check if monthly summary period is enabled.
    public static boolean getMonthlyEnabled(Context appCtx) {
        SharedPreferences prefs =
                appCtx.getSharedPreferences(UsageSummary.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_USAGE_SUMMARY_MONTHLY, isDefault(appCtx, "monthly"));
    }

    // Check if Usage Summary feature is enabled.
    public static boolean isFeatureEnabled(Context appCtx) {

        // Is the client configurable?
        HotspotPolicy p = HotspotService.getInstance().getHotspotPolicy();
        boolean featureEnabled;
        // When the policy lets the user change this setting, the feature is reported enabled
        // whatever the policy value is. Otherwise the policy value decides.
        if (p.isUserSettable("summary-notifications-enabled")) {
            featureEnabled = true;

            // Otherwise use the policy value.
        } else {
            featureEnabled = p.getValueBoolean("summary-notifications-enabled");
        }

        // Log setting.
        Hotspot.hotspotLog(TAG, Log.INFO, "featureEnabled: Summary Notifications: " +
                            featureEnabled);
        return featureEnabled;
    }

}
