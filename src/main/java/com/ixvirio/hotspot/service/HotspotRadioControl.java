package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.core.SSID;

import java.util.Arrays;
import java.util.List;

/**
 * Switches the Wi-Fi radio on and off, and checks the carrier allow-list.
 *
 * Radio control ("X-Radio") turns Wi-Fi on when a trigger says a hotspot may help (screen unlock,
 * power connected, poor or no cell service, a periodic check, a known location, reboot, blackhole
 * avoidance) and off again when the app's Wi-Fi found no connection in time, the battery is low,
 * or an enterprise network is down. It respects the user: after the user turns Wi-Fi off, the app
 * turns it on only with the policy's "radio-control-user-disabling" and once
 * "radio-control-user-disabled-timeout" has passed; after the app turned it off, it waits
 * "radio-control-app-disabled-timeout". Its state is kept in the "hotspotservice" preferences.
 * The instance side works on the application context given to the static helpers, which the
 * service hands over first through selectWiFiManager.
 */
public class HotspotRadioControl
{
	private static final String TAG = "HotspotRadioControl";
	private static final String PREFS = "hotspotservice";

	private static final String RADIO_CONTROL = "radio-control-enabled";
	private static final String MONITOR_ALARM_TIME = "radio-control-monitor-alarm-time";
	private static final String USER_DISABLED_TIMEOUT = "user-wifi-disabling-alarm-time";
	private static final String APP_DISABLED_TIMEOUT = "app-wifi-disabling-alarm-time";
	private static final String ENABLE_CONNECTION_PERIOD = "wifi-enable-connection-period";
	private static final String DISABLE_CONNECTION_PERIOD = "wifi-disable-connection-period";
	private static final String WIFI_APP_ENABLED = "wifi-app-enabled";
	private static final String WIFI_APP_DISABLED = "wifi-app-disabled";
	private static final String WIFI_USER_DISABLED = "wifi-user-disabled";
	private static final String ENABLED_AT_POWER_EVENT = "wifi-enabled-at-power-event";
	private static final String DISABLED_AT_POWER_EVENT = "wifi-disabled-at-power-event";
	private static final String LAST_TRIGGER = "radio-control-last-trigger";
	private static final String LAST_CONNECTION = "radio-control-last-connection-trigger";
	private static final String LAST_DISABLE = "radio-control-last-disable-trigger";
	private static final String ENABLED_BY_APP = "enable-wifi-count-app";
	private static final String ENABLED_BY_USER = "enable-wifi-count-user";
	private static final String DISABLED_BY_APP = "disable-wifi-count-app";
	private static final String DISABLED_BY_USER = "disable-wifi-count-user";
	private static final String RSSI_MIN = "rssi-min";
	private static final String RSSI_MAX = "rssi-max";

	private static final String TRIGGER_ENABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";
	private static final String SIGNAL_STRENGTH = "com.ixvirio.hotspot.HotspotService.SignalStrength";
	private static final String POOR_SIGNAL_ALARM = "com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM";

	// Triggers, by the number the callers use
	private static final String[] TRIGGER_NAMES = { "user", "screen unlock", "power connected",
			"no cell service", "poor signal", "poor LTE signal", "periodic check",
			"location history", "reboot", "blackhole avoidance active", "enterprise network down",
			"blackhole avoidance" };
	private static final int TRIGGER_NO_CELL_SERVICE = 3;
	private static final int TRIGGER_POOR_SIGNAL = 4;
	private static final int TRIGGER_POOR_LTE_SIGNAL = 5;
	private static final int TRIGGER_PERIODIC_CHECK = 6;
	private static final int TRIGGER_BHA_ACTIVE = 9;

	private static Context sContext = null;
	private static volatile boolean sExternalTriggerNeedsScanningResponse = false;
	private static volatile boolean sExternalTriggerNeedsConnectingResponse = false;

	private int mRemainingScreenUnlockScans = -1;
	private int mRemainingExternalTriggerScans = -1;
	private int mInitialExternalTriggerScans = -1;
	private int mRemainingPowerDisconnectScans = -1;
	private int mRemainingRadioControlScans = -1;
	private boolean mPoorSignalAlarmPending = false;
	private PhoneStateListener mPhoneListener = null;
	private volatile boolean mMonitorWanted = false;

	/** Keeps the application context for the instance side. */
	private static Context remember(Context context)
	{
		if (context != null)
		{
			sContext = context.getApplicationContext();
		}
		return sContext;
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static SharedPreferences prefs()
	{
		return prefs(sContext);
	}

	private static HotspotPolicy policy()
	{
		return new HotspotPolicy(sContext);
	}

	private static WifiManager wifiManager(Context context)
	{
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The SIM operator (MCC and MNC) must be on R.array.ds_allowed_carriers; an empty list allows
	 * every carrier, and a device that reports no SIM operator is let through.
	 */
	public static boolean isCarrierAllowed(Context context)
	{
		Boolean allowed = isCarrierAllowed(context, true);
		return allowed == null || allowed;
	}

	/**
	 * @param unknownAsNull when true, null is returned if there is no SIM operator to check
	 */
	public static Boolean isCarrierAllowed(Context context, boolean unknownAsNull)
	{
		String[] allowed = context.getResources().getStringArray(R.array.ds_allowed_carriers);
		if (allowed.length == 0)
		{
			return true;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getSimOperator();
		if (operator == null || operator.isEmpty())
		{
			return unknownAsNull ? null : Boolean.TRUE;
		}
		return Arrays.asList(allowed).contains(operator);
	}

	/**
	 * @return the WiFiManager of the platform, AndroidWiFiManager, or null when it cannot be made.
	 *         It is created by reflection, as HotspotService.selectWiFiManager expects.
	 */
	public static WiFiManager selectWiFiManager(Context context)
	{
		remember(context);
		try
		{
			return (WiFiManager) Class.forName("com.ixvirio.hotspot.service.AndroidWiFiManager")
					.getConstructor(Context.class).newInstance(context);
		}
		catch (Exception e)
		{
			hotspotLog(TAG, "cannot create the WiFiManager: " + e);
			return null;
		}
	}

	/**
	 * @return true when the mobile data network is LTE
	 */
	public static boolean isLTENetwork()
	{
		try
		{
			return sContext != null && new com.ixvirio.curator.TelephonyManager(sContext).isNetworkTypeLTE();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return the link speed of the Wi-Fi connection in Mbit/s, or -1
	 */
	public static int getWifiLinkSpeed(Context context)
	{
		WifiInfo wi = wifiManager(remember(context)).getConnectionInfo();
		return (wi == null) ? -1 : wi.getLinkSpeed();
	}

	/**
	 * Configures the managed network of prof (WPA with its psk, WEP with its wepkey, else open) and
	 * enables it.
	 */
	public static boolean addNetworkEntry(Context context, HotspotProfile prof, boolean disableOthers)
	{
		WifiConfiguration cfg = configuration(prof.ssid, false);
		if (prof.psk != null)
		{
			cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			cfg.preSharedKey = "\"" + prof.psk + "\"";
		}
		else if (prof.wepkey != null)
		{
			wep(cfg, prof.wepkey);
		}
		else
		{
			cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return addAndEnable(context, cfg, disableOthers);
	}

	/**
	 * Configures a secured network of the encrypted-network profiles, WPA or WEP, and enables it.
	 */
	public static boolean addNetworkEntry(Context context, HotspotEncProfile prof, boolean disableOthers,
			boolean hidden, boolean isWpa)
	{
		WifiConfiguration cfg = configuration(prof.ssid, hidden);
		if (isWpa)
		{
			cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			cfg.preSharedKey = "\"" + prof.key + "\"";
		}
		else
		{
			wep(cfg, prof.key);
		}
		return addAndEnable(context, cfg, disableOthers);
	}

	public static boolean addOpenNetworkEntry(Context context, SSID ssid, boolean disableOthers)
	{
		WifiConfiguration cfg = configuration(ssid.getHexSsid(), false);
		cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return addAndEnable(context, cfg, disableOthers);
	}

	/**
	 * Enables the configured network of ssid.
	 */
	public static boolean enableNetworkEntry(Context context, SSID ssid)
	{
		WiFiManager wm = selectWiFiManager(context);
		List<WifiConfiguration> list = (wm == null) ? null : wm.getConfiguredNetworks();
		if (list != null)
		{
			for (WifiConfiguration cfg : list)
			{
				if (cfg.SSID != null && ssid.equals(new SSID(cfg).getHexSsid()))
				{
					return wm.enableNetwork(cfg.networkId, true) == 0;
				}
			}
		}
		return false;
	}

	/** A configuration of the network; AndroidWiFiManager turns the hex SSID into the form the platform takes. */
	private static WifiConfiguration configuration(String hexSsid, boolean hidden)
	{
		WifiConfiguration cfg = new WifiConfiguration();
		cfg.SSID = hexSsid;
		cfg.hiddenSSID = hidden;
		return cfg;
	}

	private static void wep(WifiConfiguration cfg, String key)
	{
		cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		cfg.wepKeys[0] = key.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? key : "\"" + key + "\"";
		cfg.wepTxKeyIndex = 0;
	}

	private static boolean addAndEnable(Context context, WifiConfiguration cfg, boolean disableOthers)
	{
		WiFiManager wm = selectWiFiManager(context);
		int id = (wm == null) ? -1 : wm.addNetwork(cfg);
		hotspotLog(TAG, "added network " + cfg.SSID + ": " + id);
		return id >= 0 && wm.enableNetwork(id, disableOthers) == 0;
	}

	public static boolean isAirplaneMode(Context context)
	{
		return Settings.Global.getInt(remember(context).getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * @return true while the device is a Wi-Fi hotspot (access point)
	 */
	public static boolean isAPMode(Context context)
	{
		WiFiManager wm = selectWiFiManager(context);
		return wm != null && wm.isWifiApEnabled();
	}

	public static boolean isPowerConnected(Context context)
	{
		Intent battery = remember(context).registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	/** True while Wi-Fi is on because the app turned it on. */
	public static boolean isWifiAppEnabled(Context context)
	{
		return prefs(remember(context)).getBoolean(WIFI_APP_ENABLED, false);
	}

	public static void setWifiAppEnabled(Context context, boolean enabled)
	{
		prefs(remember(context)).edit().putBoolean(WIFI_APP_ENABLED, enabled).apply();
	}

	/** True while Wi-Fi is off because the app turned it off. */
	public static boolean isWifiAppDisabled(Context context)
	{
		return prefs(remember(context)).getBoolean(WIFI_APP_DISABLED, false);
	}

	public static void setWifiAppDisabled(Context context, boolean disabled)
	{
		prefs(remember(context)).edit().putBoolean(WIFI_APP_DISABLED, disabled).apply();
	}

	/** Records that the user turned Wi-Fi off (true) or on again (false). */
	public static void setWifiUserDisabled(Context context, boolean disabled)
	{
		prefs(remember(context)).edit().putBoolean(WIFI_USER_DISABLED, disabled).apply();
	}

	/**
	 * Turns off the platform's Wi-Fi watchdog, which would drop hotspots it rates as poor; only a
	 * system app may.
	 */
	public static void disableWifiWatchdog(Context context)
	{
		try
		{
			Settings.Global.putInt(remember(context).getContentResolver(), "wifi_watchdog_on", 0);
		}
		catch (Exception e)
		{
			hotspotLog(TAG, "cannot disable the Wi-Fi watchdog: " + e);
		}
	}

	public static boolean getExternalTriggerNeedsConnectingResponse()
	{
		return sExternalTriggerNeedsConnectingResponse;
	}

	public static void setExternalTriggerNeedsConnectingResponse(boolean needed)
	{
		sExternalTriggerNeedsConnectingResponse = needed;
	}

	public static void setExternalTriggerNeedsScanningResponse(boolean needed)
	{
		sExternalTriggerNeedsScanningResponse = needed;
	}

	static int rssiMin(Context context)
	{
		return prefs(context).getInt(RSSI_MIN, 1);
	}

	// ---- radio control on and off ----

	/**
	 * @return the user's choice, else whether the policy's "radio-control-enable-disable" is on
	 */
	public boolean isRadioControlOn()
	{
		return prefs().getBoolean(RADIO_CONTROL, policy().getValueInteger("radio-control-enable-disable") != 0);
	}

	/**
	 * Switches radio control on or off for good.
	 */
	public void turnRadioControl(boolean on)
	{
		hotspotLog(TAG, "X-Radio turned " + (on ? "on" : "off"));
		prefs().edit().putBoolean(RADIO_CONTROL, on).apply();
		setRadioControl(on && !isAirplaneMode(sContext));
	}

	/**
	 * Starts or stops what radio control runs (signal monitoring, checks and alarms) without
	 * changing the setting, e.g. while in airplane or access point mode.
	 */
	public void setRadioControl(boolean active)
	{
		if (active)
		{
			startTelephonyMonitor();
			if (!wifiManager(sContext).isWifiEnabled() && isRadioControlPeriodicCheckEnabled())
			{
				schedulePeriodicRadioControlCheck();
			}
		}
		else
		{
			stopTelephonyMonitor();
			cancelPeriodicRadioControlCheck();
			cancelAlarm(poorSignalIntent(0));
			mPoorSignalAlarmPending = false;
			cancelRadioControlScans();
			cancelRadioControlPowerDisconnectedScans();
		}
	}

	private boolean feature(String key)
	{
		return isRadioControlOn() && policy().getValueBoolean(key);
	}

	public boolean isRadioControlLocationHistoryEnabled()
	{
		return feature("radio-control-location-history");
	}

	public boolean isRadioControlPeriodicCheckEnabled()
	{
		return feature("radio-control-periodic-check");
	}

	public boolean isRadioControlScreenLockingEnabled()
	{
		return feature("radio-control-screen-locking");
	}

	public boolean isRadioControlSignalStrengthEnabled()
	{
		return feature("radio-control-signal-strength");
	}

	public boolean isRadioControlStateOutServiceEnabled()
	{
		return feature("radio-control-state-out-service");
	}

	public boolean isRadioControlUSBChargerEnabled()
	{
		return feature("radio-control-usb-charger");
	}

	public boolean isRadioControlUserDisablingEnabled()
	{
		return feature("radio-control-user-disabling");
	}

	public boolean isRadioControlEnterpriseEnabled()
	{
		return feature("radio-control-enterprise");
	}

	// ---- triggers ----

	public String nameForTrigger(int trigger)
	{
		return (trigger >= 0 && trigger < TRIGGER_NAMES.length) ? TRIGGER_NAMES[trigger] : "unknown (" + trigger + ")";
	}

	/**
	 * Enables Wi-Fi again for the trigger that disabled it.
	 */
	public boolean triggerEnableWifi()
	{
		return triggerEnableWifi(getLastDisableType(sContext), false);
	}

	/**
	 * Turns Wi-Fi on for trigger. Refused while radio control is off, in airplane or access point
	 * mode, while Wi-Fi is on, after the user turned Wi-Fi off (until the user-disabling timeout
	 * ends, and only with that feature), during the backoff after the app turned it off, within
	 * the disable period after an enterprise network was down, and on low battery without power;
	 * blackhole avoidance (9) is not held by the backoff or the battery. A periodic check that is
	 * refused is scheduled again.
	 *
	 * @param external the trigger came from outside the app, which wants to hear of the scanning
	 *            and connecting that follow
	 * @return true when Wi-Fi is being turned on
	 */
	public boolean triggerEnableWifi(int trigger, boolean external)
	{
		String refusal = enableRefusal(trigger);
		if (refusal == null)
		{
			// The flags are set first, for the service that sees Wi-Fi come on.
			boolean appDisabled = isWifiAppDisabled(sContext);
			setWifiAppEnabled(sContext, true);
			setWifiAppDisabled(sContext, false);
			if (!wifiManager(sContext).setWifiEnabled(true))
			{
				setWifiAppEnabled(sContext, false);
				setWifiAppDisabled(sContext, appDisabled);
				refusal = "the platform refused";
			}
		}
		if (refusal != null)
		{
			hotspotLog(TAG, "X-Radio not enabling Wi-Fi for " + nameForTrigger(trigger) + ": " + refusal);
			if (trigger == TRIGGER_PERIODIC_CHECK && isRadioControlPeriodicCheckEnabled())
			{
				schedulePeriodicRadioControlCheck();
			}
			return false;
		}
		hotspotLog(TAG, "X-Radio enabled Wi-Fi for " + nameForTrigger(trigger));
		setLastTriggerType(trigger);
		setLastConnectionType(trigger);
		setWifiEnableConnectionPeriod();
		if (external)
		{
			setExternalTriggerNeedsScanningResponse(true);
			setExternalTriggerNeedsConnectingResponse(true);
		}
		return true;
	}

	/** Why Wi-Fi may not be turned on for trigger now, or null. */
	private String enableRefusal(int trigger)
	{
		long now = System.currentTimeMillis();
		SharedPreferences sp = prefs();
		if (!isRadioControlOn())
		{
			return "radio control is off";
		}
		if (isAirplaneMode(sContext) || isAPMode(sContext))
		{
			return "airplane or access point mode";
		}
		if (wifiManager(sContext).isWifiEnabled())
		{
			return "Wi-Fi is on";
		}
		if (sp.getBoolean(WIFI_USER_DISABLED, false)
				&& (!isRadioControlUserDisablingEnabled() || now < getWifiDisabledTimeoutPeriod()))
		{
			return "the user turned Wi-Fi off";
		}
		if (isWithinWifiDisableConnectionPeriod())
		{
			return "within the disable period";
		}
		if (trigger != TRIGGER_BHA_ACTIVE)
		{
			if (isWifiAppDisabled(sContext) && now < getWifiAppDisabledTimeoutPeriod())
			{
				return "backing off after the app turned Wi-Fi off";
			}
			if (belowNecessaryBatteryLevel())
			{
				return "battery low";
			}
		}
		return null;
	}

	/**
	 * Turns Wi-Fi off for trigger when radio control is on and Wi-Fi is on.
	 */
	public boolean triggerDisableWifi(int trigger)
	{
		WifiManager wm = wifiManager(sContext);
		if (!isRadioControlOn() || !wm.isWifiEnabled())
		{
			return false;
		}
		hotspotLog(TAG, "X-Radio disabling Wi-Fi for " + nameForTrigger(trigger));
		setWifiAppDisabled(sContext, true);
		setWifiAppEnabled(sContext, false);
		prefs().edit().putInt(LAST_DISABLE, trigger).apply();
		return wm.setWifiEnabled(false);
	}

	/**
	 * @return the trigger that last turned Wi-Fi off
	 */
	public int getLastDisableType(Context context)
	{
		return prefs(remember(context)).getInt(LAST_DISABLE, 0);
	}

	public void setLastTriggerType(int trigger)
	{
		prefs().edit().putInt(LAST_TRIGGER, trigger).apply();
	}

	/**
	 * @return the trigger that turned on the Wi-Fi now looking for a connection
	 */
	public int getLastConnectionType()
	{
		return prefs().getInt(LAST_CONNECTION, 0);
	}

	public void setLastConnectionType(int trigger)
	{
		prefs().edit().putInt(LAST_CONNECTION, trigger).apply();
	}

	/** The user turned Wi-Fi off: what the app started for its own Wi-Fi ends. */
	public void userDisabledWifi(Context context)
	{
		remember(context);
		setLastTriggerType(0);
		clearWifiEnableConnectionPeriod();
		cancelRadioControlScans();
		cancelRadioControlPowerDisconnectedScans();
	}

	/** Wi-Fi connected: the scans that were looking for a connection end. */
	public void wifiConnected(Context context)
	{
		remember(context);
		cancelRadioControlScans();
		cancelRadioControlPowerDisconnectedScans();
	}

	/**
	 * @return true when the battery is at or below "radio-control-battery-level-threshold" percent
	 *         and no power is connected
	 */
	public boolean belowNecessaryBatteryLevel()
	{
		Intent battery = sContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
		{
			return false;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return level >= 0 && scale > 0
				&& level * 100.0 / scale <= policy().getValueInteger("radio-control-battery-level-threshold");
	}

	// ---- periods; each is the time it ends, -1 when not set ----

	private long getTime(String key)
	{
		return prefs().getLong(key, -1L);
	}

	private void setTime(String key, String periodKey)
	{
		prefs().edit().putLong(key, System.currentTimeMillis() + policy().getValueInteger(periodKey) * 1000L).apply();
	}

	private void clearTime(String key)
	{
		prefs().edit().putLong(key, -1L).apply();
	}

	/** Starts the time that Wi-Fi the app turned on has to connect. */
	public void setWifiEnableConnectionPeriod()
	{
		setTime(ENABLE_CONNECTION_PERIOD, "radio-control-wifi-enable-connection-period");
	}

	public long getWifiEnableConnectionPeriod()
	{
		return getTime(ENABLE_CONNECTION_PERIOD);
	}

	public boolean isWithinWifiEnableConnectionPeriod()
	{
		return System.currentTimeMillis() < getWifiEnableConnectionPeriod();
	}

	public void clearWifiEnableConnectionPeriod()
	{
		clearTime(ENABLE_CONNECTION_PERIOD);
	}

	/** Starts the time Wi-Fi stays off after an enterprise network was found down. */
	public void setWifiDisableConnectionPeriod()
	{
		setTime(DISABLE_CONNECTION_PERIOD, "radio-control-wifi-disable-connection-period");
	}

	public boolean isWithinWifiDisableConnectionPeriod()
	{
		return System.currentTimeMillis() < getTime(DISABLE_CONNECTION_PERIOD);
	}

	public void clearWifiDisableConnectionPeriod()
	{
		clearTime(DISABLE_CONNECTION_PERIOD);
	}

	/** Starts the time the app leaves Wi-Fi off after the user turned it off. */
	public void setWifiDisabledTimeoutPeriod()
	{
		setTime(USER_DISABLED_TIMEOUT, "radio-control-user-disabled-timeout");
	}

	public long getWifiDisabledTimeoutPeriod()
	{
		return getTime(USER_DISABLED_TIMEOUT);
	}

	public void clearWifiDisabledTimeoutPeriod()
	{
		clearTime(USER_DISABLED_TIMEOUT);
	}

	/** Starts the backoff after the app turned Wi-Fi off. */
	public void setWifiAppDisabledTimeoutPeriod()
	{
		setTime(APP_DISABLED_TIMEOUT, "radio-control-app-disabled-timeout");
	}

	public long getWifiAppDisabledTimeoutPeriod()
	{
		return getTime(APP_DISABLED_TIMEOUT);
	}

	public void clearWifiAppDisabledTimeoutPeriod()
	{
		clearTime(APP_DISABLED_TIMEOUT);
	}

	// ---- power events ----

	public boolean wifiEnabledAtPowerEvent()
	{
		return prefs().getBoolean(ENABLED_AT_POWER_EVENT, false);
	}

	public void setWifiEnabledAtPowerEvent(boolean enabled)
	{
		prefs().edit().putBoolean(ENABLED_AT_POWER_EVENT, enabled).apply();
	}

	public boolean wifiDisabledAtPowerEvent()
	{
		return prefs().getBoolean(DISABLED_AT_POWER_EVENT, false);
	}

	public void setWifiDisabledAtPowerEvent(boolean disabled)
	{
		prefs().edit().putBoolean(DISABLED_AT_POWER_EVENT, disabled).apply();
	}

	// ---- counts of Wi-Fi turned on and off ----

	public int getWifiEnabledByAppCount()
	{
		return prefs().getInt(ENABLED_BY_APP, 0);
	}

	public void setWifiEnabledByAppCount(int n)
	{
		prefs().edit().putInt(ENABLED_BY_APP, n).apply();
	}

	public int getWifiEnabledByUserCount()
	{
		return prefs().getInt(ENABLED_BY_USER, 0);
	}

	public void setWifiEnabledByUserCount(int n)
	{
		prefs().edit().putInt(ENABLED_BY_USER, n).apply();
	}

	public int getWifiDisabledByAppCount()
	{
		return prefs().getInt(DISABLED_BY_APP, 0);
	}

	public void setWifiDisabledByAppCount(int n)
	{
		prefs().edit().putInt(DISABLED_BY_APP, n).apply();
	}

	public int getWifiDisabledByUserCount()
	{
		return prefs().getInt(DISABLED_BY_USER, 0);
	}

	public void setWifiDisabledByUserCount(int n)
	{
		prefs().edit().putInt(DISABLED_BY_USER, n).apply();
	}

	// ---- RSSI range; 1 and 1 mean not set ----

	public void setRssiRange(int min, int max)
	{
		prefs().edit().putInt(RSSI_MIN, min).putInt(RSSI_MAX, max).apply();
	}

	public int getRssiMin()
	{
		return rssiMin(sContext);
	}

	public int getRssiMax()
	{
		return prefs().getInt(RSSI_MAX, 1);
	}

	/** Nothing to load: the range is read from the preferences each time. */
	public void restoreRssiRange()
	{
	}

	// ---- scan sequences; -1 when none runs ----

	/** The scans that Wi-Fi turned on by the app gets: the scan list's valid and missed limits. */
	private int scanSequence()
	{
		HotspotPolicy policy = policy();
		return policy.getValueInteger("scan-list-hysteresis-valid-limit")
				+ policy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
	}

	public int remainingScreenUnlockScans()
	{
		return mRemainingScreenUnlockScans;
	}

	public void setRemainingScreenUnlockScans(int n)
	{
		mRemainingScreenUnlockScans = n;
	}

	public int remainingExternalTriggerScans()
	{
		return mRemainingExternalTriggerScans;
	}

	public void setRemainingExternalTriggerScans(int n)
	{
		mRemainingExternalTriggerScans = n;
	}

	public void setInitialExternalTriggerScans(int n)
	{
		mInitialExternalTriggerScans = n;
	}

	public int remainingPowerDisconnectScans()
	{
		return mRemainingPowerDisconnectScans;
	}

	public void setRemainingPowerDisconnectScans(int n)
	{
		mRemainingPowerDisconnectScans = n;
	}

	public void initializeRadioControlPowerDisconnectedScans()
	{
		mRemainingPowerDisconnectScans = scanSequence();
	}

	public void cancelRadioControlPowerDisconnectedScans()
	{
		mRemainingPowerDisconnectScans = -1;
	}

	public int remainingRadioControlScans()
	{
		return mRemainingRadioControlScans;
	}

	public void setRemainingRadioControlScans(int n)
	{
		mRemainingRadioControlScans = n;
	}

	public void initializeRadioControlScans()
	{
		mRemainingRadioControlScans = scanSequence();
	}

	public void cancelRadioControlScans()
	{
		mRemainingRadioControlScans = -1;
	}

	// ---- the periodic check ----

	private PendingIntent periodicCheckIntent()
	{
		Intent i = new Intent(TRIGGER_ENABLE_WIFI).setPackage(sContext.getPackageName())
				.putExtra("type", TRIGGER_PERIODIC_CHECK);
		return PendingIntent.getService(sContext, TRIGGER_PERIODIC_CHECK, i, pendingFlags());
	}

	private static int pendingFlags()
	{
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	private void cancelAlarm(PendingIntent pi)
	{
		((AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
	}

	/**
	 * Checks again after "radio-control-policy-poll-period" seconds whether Wi-Fi may be turned
	 * on (trigger 6).
	 */
	public void schedulePeriodicRadioControlCheck()
	{
		scheduleCheckAt(System.currentTimeMillis() + policy().getValueInteger("radio-control-policy-poll-period") * 1000L);
	}

	private void scheduleCheckAt(long time)
	{
		AlarmManager am = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time, periodicCheckIntent());
		prefs().edit().putLong(MONITOR_ALARM_TIME, time).apply();
		hotspotLog(TAG, "X-Radio periodic check at " + new java.util.Date(time));
	}

	public void cancelPeriodicRadioControlCheck()
	{
		cancelAlarm(periodicCheckIntent());
		prefs().edit().remove(MONITOR_ALARM_TIME).apply();
	}

	/** After a reboot: arms the periodic check that was pending and restarts the monitoring. */
	public void rebootRadioMonitorAlarm()
	{
		long time = prefs().getLong(MONITOR_ALARM_TIME, 0);
		if (isRadioControlOn() && !isAirplaneMode(sContext))
		{
			setRadioControl(true);
			if (time > 0)
			{
				scheduleCheckAt(Math.max(time, System.currentTimeMillis()));
			}
		}
	}

	/** The device shuts down: monitoring and scan sequences stop; pending checks are kept for the reboot. */
	public void onShutDown()
	{
		stopTelephonyMonitor();
		cancelRadioControlScans();
		cancelRadioControlPowerDisconnectedScans();
		mRemainingScreenUnlockScans = -1;
		mRemainingExternalTriggerScans = -1;
	}

	// ---- cell service and signal ----

	private PendingIntent poorSignalIntent(int trigger)
	{
		Intent i = new Intent(POOR_SIGNAL_ALARM).setPackage(sContext.getPackageName()).putExtra("type", trigger);
		return PendingIntent.getBroadcast(sContext, TRIGGER_POOR_SIGNAL, i, pendingFlags());
	}

	private void schedulePoorSignalAlarm(int trigger)
	{
		if (mPoorSignalAlarmPending)
		{
			return;
		}
		mPoorSignalAlarmPending = true;
		long time = System.currentTimeMillis() + policy().getValueInteger("radio-control-poor-signal-delay") * 1000L;
		((AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time,
				poorSignalIntent(trigger));
	}

	/** The signal is below the threshold: it is checked again after "radio-control-poor-signal-delay". */
	public void doPeriodicCheck()
	{
		schedulePoorSignalAlarm(isLTENetwork() ? TRIGGER_POOR_LTE_SIGNAL : TRIGGER_POOR_SIGNAL);
	}

	public void signalLowAlarmTriggered()
	{
		mPoorSignalAlarmPending = false;
	}

	/**
	 * @return true when the cell signal is still below the policy's thresholds: LTE RSRP below
	 *         "radio-control-lte-rsrp-signal-threshold", other ASU below
	 *         "radio-control-signal-strength-threshold"
	 */
	public boolean checkTelephonySignal()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			return false;
		}
		SignalStrength ss = ((TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
		if (ss == null || ss.getCellSignalStrengths().isEmpty())
		{
			return false;
		}
		HotspotPolicy policy = policy();
		for (CellSignalStrength c : ss.getCellSignalStrengths())
		{
			boolean poor = (c instanceof CellSignalStrengthLte)
					? ((CellSignalStrengthLte) c).getRsrp() < policy.getValueInteger("radio-control-lte-rsrp-signal-threshold")
					: c.getAsuLevel() < policy.getValueInteger("radio-control-signal-strength-threshold");
			if (!poor)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return false only when the "radio-control-state-out-service" feature is on and no cell
	 *         network is registered
	 */
	public boolean isCellService(Context context, HotspotPolicy policy)
	{
		if (!isRadioControlOn() || !policy.getValueBoolean("radio-control-state-out-service"))
		{
			return true;
		}
		TelephonyManager tm = (TelephonyManager) remember(context).getSystemService(Context.TELEPHONY_SERVICE);
		String operator = (tm == null) ? null : tm.getNetworkOperator();
		return operator != null && !operator.isEmpty();
	}

	/** Turns Wi-Fi on (trigger 3) when there is no cell service. */
	public void triggerWifiIfNoCellService(Context context)
	{
		if (!isCellService(context, policy()) && triggerEnableWifi(TRIGGER_NO_CELL_SERVICE, false))
		{
			initializeRadioControlScans();
		}
	}

	/**
	 * Passes signal readings to the service (as its SignalStrength action) and checks for lost
	 * cell service, while the signal or no-service features are on.
	 */
	private void startTelephonyMonitor()
	{
		if (mPhoneListener != null || !(isRadioControlSignalStrengthEnabled() || isRadioControlStateOutServiceEnabled()))
		{
			return;
		}
		mMonitorWanted = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mMonitorWanted || mPhoneListener != null)
				{
					return;
				}
				mPhoneListener = new PhoneStateListener()
				{
					@Override
					public void onSignalStrengthsChanged(SignalStrength ss)
					{
						signalChanged(ss);
					}

					@Override
					public void onServiceStateChanged(ServiceState state)
					{
						if (state.getState() != ServiceState.STATE_IN_SERVICE && isRadioControlStateOutServiceEnabled())
						{
							schedulePoorSignalAlarm(TRIGGER_NO_CELL_SERVICE);
						}
					}
				};
				telephony().listen(mPhoneListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
			}
		});
	}

	private TelephonyManager telephony()
	{
		return (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private void stopTelephonyMonitor()
	{
		mMonitorWanted = false;
		if (mPhoneListener != null)
		{
			telephony().listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			mPhoneListener = null;
		}
	}

	private void signalChanged(SignalStrength ss)
	{
		if (!isRadioControlSignalStrengthEnabled())
		{
			return;
		}
		Intent i = new Intent(SIGNAL_STRENGTH).setPackage(sContext.getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			for (CellSignalStrength c : ss.getCellSignalStrengths())
			{
				if (c instanceof CellSignalStrengthLte)
				{
					i.putExtra("LteRsrp", ((CellSignalStrengthLte) c).getRsrp());
				}
				else
				{
					i.putExtra("GsmSignalStrength", c.getAsuLevel()).putExtra("CdmaDbm", c.getDbm());
				}
			}
		}
		else
		{
			i.putExtra("GsmSignalStrength", ss.getGsmSignalStrength()).putExtra("CdmaDbm", ss.getCdmaDbm());
		}
		try
		{
			sContext.startService(i);
		}
		catch (Exception e)
		{
			hotspotLog(TAG, "cannot pass the signal strength on: " + e);
		}
	}
}
