/*
 * Gives settings screens one place to read and change hotspot options, which live in three stores:
 * the "hotspotservice" SharedPreferences file, values in the HotspotPolicy of the running
 * HotspotService singleton, and calls on an EasyWiFiManager. The constructor creates the manager,
 * whose callbacks raise and clear mServiceConnected, and most methods that use the manager check
 * that flag first and only log when it is false. Setters usually report the change to the
 * AnalyticsReporter before applying it. Failures are logged and swallowed, so most getters fall
 * back to false or a placeholder string instead of throwing.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.ixvirio.hotspot.bha.BlackholeSettingsActivity;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;

public class HotspotSettings {
	private static final String TAG = "HotspotSettings";

	/**
	 * The KEY_ strings used by the setters below are the identifiers passed to
	 * AnalyticsReporter.settingPressed, so each analytics event names its setting by one of these
	 * values.
	 */
	public static final String KEY_AUTO_CONNECT = "auto_connect";

	/** Shared preference key holding the timestamps of auto-connect shutdowns */
	public static final String AUTO_CONNECT_SHUTDOWNS = "auto_connect_shutdowns";
	
	public static final String KEY_HELP = "ixvirio_help";
	
	public static final String KEY_ABOUT = "ixvirio_about";

	public static final String KEY_IXVIRIO_UUID = "ixvirio_uuid";

	public static final String KEY_IXVIRIO_VERSION = "ixvirio_version";

	public static final String KEY_REPORT_LOCATION_ENABLE = 
		"wifi_hotspot_report_locations";

	public static final String KEY_IXVIRIO_TNCS = "terms_of_service";

	public static final String KEY_EASYWIFI_ENABLE = 
		"wifi_hotspot_enable_easywifi";

	public static final String KEY_PERSONAL_ACCOUNTS = 
			"wifi_hotspot_personal_accounts";

	public static final String KEY_VENUE_MESSAGE = "venue_message_pref";
	
	public static final String KEY_USAGE_SUMMARY = "usage_summary_pref";
	
	public static final String KEY_HYSTERESIS = "hysteresis";

	public static final String KEY_BLACKHOLE_CLEAR_SIGNIN = "blackhole_clear_signin";

	public static final String KEY_BLACKHOLE_AVOIDANCE = "blackhole_avoidance";

	public static final String KEY_BLACKHOLE_NOTIFICATION_ENABLED = 
			"blackhole_notification_enabled";

	public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
	public static final String KEY_HND_ENABLED = "hnd_enabled";
	public static final String KEY_EVAL_LEARNING_MODE = "eval_learning_mode";

	public static final String KEY_HOME_NETWORK = "home_network_wizard";

	public static final String KEY_RADIO_CONTROL = "radio_control";
	
	public static final String DISABLED_BY_PEER = "disabled-by-peer";
	
	public static final String SETTINGS_BUNDLE = "settings-bundle";
	
	private Context mContext;
	private EasyWiFiManager mEasyWiFi;
	/**
	 * Same preferences file that HysteresisHelper reads and writes, so the hysteresis override
	 * flag and this class's keys share one store.
	 */
	private SharedPreferences mSP;
	/**
	 * Set true by the manager's serviceConnected callback and false by serviceDisconnected; it
	 * starts false, so calls made right after construction take the not-connected branches until
	 * that callback arrives.
	 */
	private boolean mServiceConnected;

	public HotspotSettings(Context ctx) {
		mContext = ctx;
		// Mode 0 is Context.MODE_PRIVATE.
		mSP = mContext.getSharedPreferences("hotspotservice", 0);
		connectService();
	}

	/**
	 * Closes the manager only after its connection callback has arrived; the manager object is
	 * kept, so mEasyWiFi stays non-null afterwards.
	 */
	public void disconnect() {
		if (mEasyWiFi != null) {
			if (mServiceConnected) {
				mEasyWiFi.close();
			}
		}
	}

	/**
	 * Always returns true; the connection result arrives later through the callbacks, and a
	 * successful connection also calls settingsChanged, which does nothing in this class.
	 */
	private boolean connectService() {
		mEasyWiFi = new EasyWiFiManager(mContext, 
				new EasyWiFiManagerCallbacks() {
			@Override
			public void serviceConnected() {
				mServiceConnected = true;
				settingsChanged();
			}

			@Override
			public void serviceDisconnected() {
				mServiceConnected = false;
			}
		});
		return true;
	}
	
	/**
	 * Returns null when HotspotService.getInstance or getAnalyticsReporter throws; if getInstance
	 * returns null, the call on it throws and is caught here as well, and callers test for null
	 * before reporting.
	 */
	private AnalyticsReporter getAnalyticsReporter() {
		AnalyticsReporter analyticsReporter = null;
		try {
			HotspotService service = HotspotService.getInstance();
			analyticsReporter = service.getAnalyticsReporter();
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Unable to get analytics reporter instance");
		}
		return analyticsReporter;
	}
	
	/**
	 * Like getAnalyticsReporter, yields null on any failure. Callers do not test the result but
	 * call on it inside their own try blocks, so a null policy surfaces there as a caught
	 * NullPointerException: getters then return false and setters only log.
	 */
	private HotspotPolicy getPolicy() {
		HotspotPolicy policy = null;
		try {
			HotspotService service = HotspotService.getInstance();
			policy = service.getHotspotPolicy();
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Unable to get policy instance");
		}
		return policy;
	}

	public void settingsChanged() {
	}

	/**
	 * Each setter catches its own exceptions, so one failing step does not stop the later ones.
	 * Auto-connect and the hysteresis override are not changed here.
	 */
	public void disableAllSettings() {
		if (mServiceConnected) {
			Hotspot.hotspotLog(TAG, "disabled all settings");
			setCvnEnabled(false);
			setLocationReportingEnabled(false);
			setNotificationsEnabled(false);
			setHndEnabled(false);
			setRadioControlEnabled(false);
			setEvalLearningModeEnabled(false);
			SharedPreferences.Editor spe = mSP.edit();
			spe.putBoolean("report-locations", false);
			spe.apply();
		} else {
			Hotspot.hotspotLog(TAG, "No service available in HotspotSettings.disableAllSettings()");
		}
	}

	public boolean serviceConnected() {
		return mServiceConnected;
	}

	/**
	 * True only when the connection callback has arrived and the manager itself reports ready; the
	 * flag is checked first so ready() is never called on a manager that is not connected.
	 */
	public boolean serviceReady() {
		if (mServiceConnected) {
			return mEasyWiFi.ready();
		} else {
			return false;
		}
	}

	/**
	 * The steps run in a fixed order: analytics, then policy, then the manager, then clearing the
	 * list. Any exception, including a null policy, is logged and the method returns
	 * false. A failure partway through leaves the earlier steps applied.
	 */
	public boolean setCvnEnabled(boolean enable) {
	   if (mServiceConnected) {
	       try {
	           AnalyticsReporter ar = getAnalyticsReporter();
	           if (ar != null) ar.settingPressed(KEY_EASYWIFI_ENABLE, enable);
	           Hotspot.hotspotLog(TAG, "cvn enabled :"+enable);
	           // The policy keeps the inverted flag, so enabling writes cvn-disabled = false.
	           getPolicy().setValueBoolean("cvn-disabled", !enable);
	           // The stored signup-complete flag goes with the request, and the manager's return
	           // value becomes this method's result.
	           boolean value = mEasyWiFi.setEasyWiFiNetworkEnabled(enable,isSignupComplete());
	           Hotspot.hotspotLog(TAG, (enable)?"enabling the cvn":"disabling the cvn");
	           // Only disabling clears the preferred list; enabling leaves it as it is.
	           if(!enable) 
	               mEasyWiFi.emptyPreferredList(-1, true);
	           return value;
	       } catch(Exception e) {
	           Hotspot.hotspotLog(TAG, "Exception in setCvnEnabled(): " + e.toString());
	       }
	   } else {
	       Hotspot.hotspotLog(TAG, "No service available in HotspotSettings.setCvnEnabled()");
	   }
	   return false;
	}
	
    /**
     * Reads the state through Hotspot.hotspotEasywifiNetworkIsEnabled rather than the cvn-disabled
     * policy value that setCvnEnabled writes, and has no try block, so an exception from that call
     * reaches the caller.
     */
    public boolean isCvnEnabled() {
        return Hotspot.hotspotEasywifiNetworkIsEnabled(mContext);
    }
    
    /**
     * Unlike setCvnEnabled, this checks only that the manager object exists, not the connection
     * flag.
     */
    public void emptyPreferredList() {
        if (mEasyWiFi != null)
            mEasyWiFi.emptyPreferredList(-1, true);
        else
            Hotspot.hotspotLog(TAG, "No service available in emptyPreferredList()");
    }
    
	
	/**
	 * The stored value only takes effect where the current hysteresis policy block allows
	 * overriding; see HysteresisHelper.hasHysteresis.
	 */
	public void setHysteresisType(boolean enable) {
		HysteresisHelper.setUserEnabled(mContext, enable);
	}
	
	/**
	 * Returns false when the service is unavailable, which callers cannot tell apart from
	 * auto-connect being off.
	 */
	public boolean isAutoConnectEnabled() {
		boolean result = false;
		try {
			HotspotService service = HotspotService.getInstance();
			result = service.autoConnectEnabled();
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "No service available in isAutoConnectEnabled()");
		}
		return result;
	}
	
	public void setAutoConnectEnabled(boolean enb) {
	    	// The analytics event is sent before the service call, so it is recorded even when
	    	// that call fails.
	    	AnalyticsReporter ar = getAnalyticsReporter();
	    	if (ar != null)
	    		ar.settingPressed(KEY_AUTO_CONNECT, enb);
		try {
			HotspotService service = HotspotService.getInstance();
			service.setAutoConnectEnabled(enb);
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setAutoConnectEnabled(): "+e.toString());
		}
	}

	/**
	 * Stored only in local preferences, not in the policy.
	 */
	public void setLocationReportingEnabled(boolean enable) {
		AnalyticsReporter ar = getAnalyticsReporter();
		if(ar != null) ar.settingPressed(KEY_REPORT_LOCATION_ENABLE, enable);
		SharedPreferences.Editor spe = mSP.edit();
		if (spe != null) {
			spe.putBoolean("report-locations", enable);
			spe.apply();
		} else {
			Hotspot.hotspotLog(TAG, "Failed to edit SP in setLocationReportingEnabled()");
		}
	}

	public boolean isLocationReportingEnabled() {
		boolean value = false;
		try {
			// Defaults to true, so location reporting reads as enabled until something writes
			// false.
			value = mSP.getBoolean("report-locations", true);
		}
		catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isLocationReportingEnabled: "+e.toString());
		}
		return value;
	}

	/**
	 * Keeps a space-separated list of millisecond timestamps with the newest first: with "1000"
	 * stored, a shutdown at 2000 stores "2000 1000".
	 */
	public void addAutoConnectShutdown() {
		try {
			String alreadyThere = mSP.getString(AUTO_CONNECT_SHUTDOWNS, null);
			SharedPreferences.Editor spe = mSP.edit();
			if(alreadyThere != null) {
				spe.putString(AUTO_CONNECT_SHUTDOWNS, System.currentTimeMillis()+" " 
						+ alreadyThere);
			} else {
				spe.putString(AUTO_CONNECT_SHUTDOWNS, "" + System.currentTimeMillis());
			}
			spe.apply(); 
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in addAutoConnectShutdown(): "+e.toString());
		}
	}

	/**
	 * Read with default false, so a missing key counts as signup not finished.
	 */
	private boolean isSignupComplete() {
		boolean value=false;
		try {
			value = mSP.getBoolean("signup-complete", false);
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isSignupComplete(): "+e.toString());
		}
		return value;
	}
	
	/**
	 * Uses the older android.text.ClipboardManager; if any step before the toast throws, the error
	 * is logged and no toast appears.
	 */
	public void copyUuidToClipboard() {
		try {
			ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			String uuid = mEasyWiFi.uuid();
			cm.setText(uuid);
			Toast.makeText(mContext, mContext.getString(R.string.ds_uuid_copied_to_clipboard), Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in copyUuidToClipboard(): "+e.toString());
		}
	}
	
	public boolean isNotificationsEnabled() {
		boolean value = false;
		try {
			value = getPolicy().getValueBoolean("notifications-enabled");
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isNotificationsEnabled(): "+e.toString());
		}
		return value;
	}
	
    /**
     * The policy value is written before the notification is shown or hidden, so if that write
     * throws the notification is left as it was.
     */
    public void setNotificationsEnabled(boolean enable) {
        AnalyticsReporter ar = getAnalyticsReporter();
        if(ar != null) ar.settingPressed(KEY_NOTIFICATIONS_ENABLED, enable);

        try {
            getPolicy().setValueBoolean("notifications-enabled", enable);
            if (!enable) {
                mEasyWiFi.hideServiceNotification();
            } else {
                mEasyWiFi.showServiceNotification();
            }
        } catch(Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setNotificationsEnabled(): "+e.toString());
        }
    }

	/**
	 * Stored in the policy under net-detect-enabled, the same key isHndEnabled reads back.
	 */
	public void setHndEnabled(boolean enable) {
		AnalyticsReporter ar = getAnalyticsReporter();
		if(ar != null) ar.settingPressed(KEY_HND_ENABLED, enable);
		try {
			getPolicy().setValueBoolean("net-detect-enabled", enable);
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setHndEnabled(): "+e.toString());
		}
	}

	public void setEvalLearningModeEnabled(boolean enable) {
		AnalyticsReporter ar = getAnalyticsReporter();
		if(ar != null) ar.settingPressed(KEY_EVAL_LEARNING_MODE, enable);
		try {
			getPolicy().setValueBoolean("eval-learning-mode", enable);
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setEvalLearningModeEnabled(): "+e.toString());
		}
	}

	public boolean isHndEnabled() {
		boolean value = false;
		try {
			value = getPolicy().getValueBoolean("net-detect-enabled");
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isHndEnabled(): "+e.toString());
		}
		return value;
	}

	public boolean isEvalLearningModeEnabled() {
		boolean value = false;
		try {
			value = getPolicy().getValueBoolean("eval-learning-mode");
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isEvalLearningModeEnabled(): "+e.toString());
		}
		return value;
	}

	/**
	 * Radio control lives in the service's HotspotRadioControl, not in the policy, so both this
	 * getter and its setter go through that object.
	 */
	public boolean isRadioControlEnabled() {
		boolean value = false;
		try {
			HotspotService service = HotspotService.getInstance();
			value = service.getHotspotRadioControl().isRadioControlOn();
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isRadioControlEnabled(): "+e.toString());
		}
		return value;
	}

	public void setRadioControlEnabled(boolean enable) {
		AnalyticsReporter ar = getAnalyticsReporter();
		if(ar != null) ar.settingPressed(KEY_RADIO_CONTROL, enable);
		try {
			HotspotService service = HotspotService.getInstance();
			service.getHotspotRadioControl().turnRadioControl(enable);
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setRadioControlEnabled(): "+e.toString());
		}
	}

	/**
	 * Each show method starts its activity from mContext with an explicit-class intent and no
	 * extras.
	 */
	public void showVenueMessagePrefActivity() {
		Intent launchPreferencesIntent = new Intent().setClass(mContext, VenueMessageSettingsActivity.class);
		mContext.startActivity(launchPreferencesIntent);
	}

	public void showUsageSummaryPrefActivity() {
		Intent launchPreferencesIntent = new Intent().setClass(mContext, UsageSummarySettingsActivity.class);
		mContext.startActivity(launchPreferencesIntent);
	}

	public void showBhaActivity() {
		Intent launchPreferencesIntent = new Intent().setClass(mContext, BlackholeSettingsActivity.class);
		mContext.startActivity(launchPreferencesIntent);		
	}

	/**
	 * The passive suffix is added only when the manager returns an empty uuid: then the result is
	 * the unavailable text, followed by " passive" if that preference is true, while a non-empty
	 * uuid is returned unchanged. The passive preference falls back to the ds_passive_mode_default
	 * resource.
	 */
	public String getUuidPrefString() {
		String uuid;
		if (mServiceConnected) {
			uuid = mEasyWiFi.uuid();
			Boolean passiveMode = 
					mContext.getResources().getBoolean(R.bool.ds_passive_mode_default);
			String passive = "";
			if (mSP.getBoolean("passive", passiveMode)) 
				passive = " passive";
			if (uuid.length() == 0)
				uuid = mContext.getString(R.string.ds_status_unavailable) + passive;
		} else {
			uuid = "<uuid unavailable>";
		}
		return uuid;
	}

	/**
	 * Returns a fixed placeholder instead of asking the manager while disconnected.
	 */
	public String getVersion() {
		String version = "";
		if (mServiceConnected) {
			version = mEasyWiFi.version();
		} else {
			version = "<unavailable>";
		}
		return version;
	}

	public void forceLogin() {
		if(mServiceConnected) {
			mEasyWiFi.login();
		} else {
			Hotspot.hotspotLog(TAG, "No service connection available in forceLogin()");
		}
	}

	/**
	 * Returns false when the policy is unavailable, so a setting then reads as not user-settable.
	 */
	public boolean isUserSettable(String key) {
		boolean value=false;
		try {
			value = getPolicy().isUserSettable(key);
		} catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isUserSettable(): "+e.toString());
		}
		return value;
	}
	
	/**
	 * Logs each getter's current value while connected; when disconnected it logs a single line
	 * instead.
	 */
	public void print() {
		if (mServiceConnected) {
			Hotspot.hotspotLog(TAG,"isCvnEnabled: " + isCvnEnabled());
			Hotspot.hotspotLog(TAG,"isAutoConnectEnabled: " + isAutoConnectEnabled());
			Hotspot.hotspotLog(TAG,"isLocationReportingEnabled: " + isLocationReportingEnabled());
			Hotspot.hotspotLog(TAG,"isNotificationsEnabled: " + isNotificationsEnabled());
			Hotspot.hotspotLog(TAG,"isHndEnabled: " + isHndEnabled());
			Hotspot.hotspotLog(TAG,"isEvalLearningModeEnabled: " + isEvalLearningModeEnabled());
			Hotspot.hotspotLog(TAG,"isRadioControlEnabled: " + isRadioControlEnabled());
		} else {
			Hotspot.hotspotLog(TAG, "No service in print()");
		}
	}
	
	
}
