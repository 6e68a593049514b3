/*
 * Builds and runs the hotspot settings screen, a preference list whose entries toggle flags on a
 * HotspotSettings object or open other activities. Each time HotspotSettings reports a change, the
 * screen is rebuilt from XML, entries the visibility table or service policy hide are pruned, and
 * then each remaining entry is refreshed from current values. Entries tied to connectivity follow
 * a status broadcast that sets mNetworkStatus. Switching auto-connect off copies six flags into a
 * private store and greys out the dependent entries; switching it back on restores those flags and
 * empties the store.
 */
package com.ixvirio.curator.standardDialogs.settings;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.ixvirio.curator.R;
import com.ixvirio.hotspot.service.HotspotDB;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotSettings;
import com.ixvirio.hotspot.service.HotspotSettingsVisibility;
import com.ixvirio.hotspot.service.HysteresisHelper;
import com.ixvirio.hotspot.service.StrictMode;

import java.util.ArrayList;

public class HotspotSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener{
	/**
	 * Last connectivity state seen in a status broadcast. It starts false, so
	 * connectivity-dependent entries stay disabled until a broadcast turns it on.
	 */
	private boolean mNetworkStatus = false;
	private HotspotSettings mSettings;

	private static final String TAG = "HotspotSettingsActivity";
	private static final String SAVED_SETTINGS_BUNDLE = "saved_settings_bundle";
	/**
	 * Private store that holds the user's flags while auto-connect is off. Whether it holds the
	 * easywifi key is also how globalSwitchDisabled tells that mode apart.
	 */
	private SharedPreferences mSavedSettingsSP;
	private PreferencesChangeListener prefChangeListener = new PreferencesChangeListener();
	private IntentFilter mIntentFilter;
	/**
	 * Set by setSettingsVisibility or lazily in refreshVisibility. Most refresh methods call get
	 * on it without a null check, so they rely on refreshVisibility having run first.
	 */
	protected HotspotSettingsVisibility mSettingsVisibility;

	/**
	 * Tracks connectivity from status broadcasts and refreshes the connectivity entries only when
	 * the state actually flips, so repeated broadcasts of the same state cost nothing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A ClassNotFoundException from the StrictMode helper is ignored, so the broadcast is
			// still handled.
			try {
				(new StrictMode()).permitAll();
			} catch (ClassNotFoundException e) {
			}
			boolean doRefresh = false;

			if (intent.getAction().equals("com.ixvirio.hotspot.HOTSPOT_STATUS")) {
				// Statuses 1 and 7 mark the network as up, and 6 and 3 mark it down. Any other
				// value, including the -1 default for a missing extra, leaves mNetworkStatus and
				// doRefresh unchanged.
				int stat = intent.getIntExtra("status", -1);
				if ((stat == 1)
						|| (stat == 7)) {
					// doRefresh is true only on a change, for example false to true when status 1
					// arrives while mNetworkStatus is false.
					doRefresh = !mNetworkStatus;
					mNetworkStatus = true;
				} else if ((stat == 6)
						|| (stat == 3)) {
					doRefresh = mNetworkStatus;
					mNetworkStatus = false;
				}
			}
			if (doRefresh)
				refreshConnectivityRelatedSettings();
		}
	};
	
	/**
	 * Rebuilds every entry's state from mSettings. It closes the screen when no usable uuid is
	 * available, and polls once a second until the service is ready.
	 */
	private void refreshSettings()
	{
		try {
			String uuid = mSettings.getUuidPrefString();
			// A null, empty or placeholder uuid, or any exception while reading it, means the
			// settings cannot be shown, so the activity finishes without refreshing anything.
			if ((uuid == null) || (uuid.isEmpty()) || uuid.equals("<uuid unavailable>")) {
				hotspotLog(TAG, Log.WARN, "Unable to get uuid from HotspotSettings: " + ((uuid == null) ? "null" : uuid));
				finish();
				return;
			} else {
				hotspotLog(TAG, Log.INFO, "found uuid: " + uuid);
			}
		} catch (Exception e) {
			hotspotLog(TAG, Log.WARN, "Unable to get uuid from HotspotSettings: null");
			finish();
			return;
		} 
		
		// While the service is not ready, this method reposts itself every 1000 ms with no limit
		// on retries, so it keeps waiting for as long as the activity is alive.
		if (!mSettings.serviceReady())
		{
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshSettings();
				}
			}, 1000);
		}
		else
		{
			// Preference views must be touched on the UI thread, and this method is also reached
			// from the worker thread that disableAllSettings and reenableSettings run on.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshConnectivityRelatedSettings();
					refreshIxvirioUuid();
					refreshIxvirioVersion();
					refreshIxvirioAbout();
					refreshIxvirioTnCs();
					refreshHelp();
					refreshAutoConnectEnable();
					refreshNotificationsEnabled();
					refreshHNDEnabled();
					refreshHomeNetwork();
					refreshRadioControl();
					refreshVenueMenu();
					refreshUsageSummaryMenu();
					refreshBlackHoleAvoidance();
					refreshHysteresisEnabled();
				}
			});

			// Greys out the dependent entries exactly while the saved-settings store is in use,
			// i.e. while auto-connect is off. This runs after reenableSettings has cleared the
			// store, so the entries come back enabled.
			greyOutSettings(globalSwitchDisabled());
		}
	}

	/**
	 * Keys of the ten entries greyed out while auto-connect is off. auto_connect itself is not
	 * listed, so it stays clickable to turn the mode back off.
	 */
	private ArrayList<String> getSettingsList()
	{
		ArrayList<String> settings = new ArrayList<String>();
		settings.add("wifi_hotspot_enable_easywifi");
		settings.add("wifi_hotspot_report_locations");
		settings.add("hysteresis");
		settings.add("notifications_enabled");
		settings.add("hnd_enabled");
		settings.add("eval_learning_mode");
		settings.add("radio_control");
		settings.add("blackhole_avoidance");
		
		settings.add("venue_message_pref");
		settings.add("usage_summary_pref");
		
		
		return settings;
	}
	
	/**
	 * Safe to call from any thread because the change is posted to the UI thread. A key that
	 * adjustLayout removed gives a null preference and is skipped.
	 */
	private void greyOutSetting(String key, final boolean disabled)
	{
		final Preference p = findPreference(key);
		
		if (p != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					p.setEnabled(!disabled);	
				}
			});
				
		}
	}
	
	
	private void greyOutSettings(final boolean disabled)
	{
		ArrayList<String> keysToDisable = getSettingsList();
		
		for (String s: keysToDisable)
			greyOutSetting(s, disabled);
	}
	
	/**
	 * Runs on the worker thread started by the auto_connect click, and is synchronized with
	 * reenableSettings so a save and a restore cannot interleave.
	 */
	private synchronized void disableAllSettings()
	{
		// save all settings
		hotspotLog(TAG,"save settings to sp");
		// The current flags are saved before mSettings.disableAllSettings() runs. In the other
		// order, the store would hold the disabled values and re-enabling would restore nothing
		// useful.
		SharedPreferences.Editor spe = mSavedSettingsSP.edit();
		spe.putBoolean("wifi_hotspot_enable_easywifi", mSettings.isCvnEnabled());
		spe.putBoolean("wifi_hotspot_report_locations", mSettings.isLocationReportingEnabled());
		spe.putBoolean("notifications_enabled", mSettings.isNotificationsEnabled());
		spe.putBoolean("hnd_enabled", mSettings.isHndEnabled());
		spe.putBoolean("eval_learning_mode", mSettings.isEvalLearningModeEnabled());
		spe.putBoolean("radio_control", mSettings.isRadioControlEnabled());
		
		spe.apply();
		mSettings.disableAllSettings();
		
		greyOutSettings(true);
		refreshSettings();
		
	}
	
	/**
	 * Restores the six saved flags. A flag missing from the store defaults to true.
	 */
	private synchronized void reenableSettings()
	{
		mSettings.setCvnEnabled(mSavedSettingsSP.getBoolean("wifi_hotspot_enable_easywifi",true));
		mSettings.setLocationReportingEnabled(mSavedSettingsSP.getBoolean("wifi_hotspot_report_locations",true));
		mSettings.setNotificationsEnabled(mSavedSettingsSP.getBoolean("notifications_enabled",true));
		mSettings.setHndEnabled(mSavedSettingsSP.getBoolean("hnd_enabled",true));
		mSettings.setEvalLearningModeEnabled(mSavedSettingsSP.getBoolean("eval_learning_mode",true));
		mSettings.setRadioControlEnabled(mSavedSettingsSP.getBoolean("radio_control",true));
		
		greyOutSettings(false);
		// Clearing the store removes the easywifi key, so globalSwitchDisabled turns false and the
		// refreshSettings call below ungreys the entries again.
		SharedPreferences.Editor spe = mSavedSettingsSP.edit();
		spe.clear();
		spe.apply();
		refreshSettings();
	}
	
	/**
	 * Uses the presence of the saved easywifi key as the flag for auto-connect being off, not the
	 * stored value.
	 */
	private boolean globalSwitchDisabled()
	{
		return mSavedSettingsSP.contains("wifi_hotspot_enable_easywifi");
	}
	
	/**
	 * Updates the entries that depend on mNetworkStatus, and retries every 1000 ms until the
	 * service is ready, in the same way refreshSettings does.
	 */
	private void refreshConnectivityRelatedSettings() 
	{
		if (!mSettings.serviceReady()) 
		{
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshConnectivityRelatedSettings();
				}
			}, 1000);
		}
		else
		{
			refreshEasywifiEnable();
			refreshPersonalAccounts();
			refreshReportLocationEnable();
		}
	}

	
	public void setSettingsVisibility (HotspotSettingsVisibility settingsVisibility) {
		this.mSettingsVisibility = settingsVisibility;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() only schedules the close, so the intent filter and the saved-settings store
		// below are still set up even when the carrier is not allowed.
		if (!HotspotRadioControl.isCarrierAllowed(this)) {
			finish();
		}
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.ixvirio.hotspot.HOTSPOT_STATUS");
		
		// Holds the user's settings while auto-connect is switched off
		mSavedSettingsSP = getSharedPreferences(SAVED_SETTINGS_BUNDLE,MODE_PRIVATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Removes each entry whose visibility flag is false. Three entries depend on service policy,
	 * and when no service instance exists they are all removed.
	 */
	private void adjustLayout() {
		
		if (!mSettingsVisibility.get("wifi_hotspot_enable_easywifi")) {
			Preference pref = findPreference("wifi_hotspot_enable_easywifi");
			getPreferenceScreen().removePreference(pref);
		}
		if (!mSettingsVisibility.get("home_network_wizard")) {
			Preference pref = findPreference("home_network_wizard");
			getPreferenceScreen().removePreference(pref);
		}
		if (!mSettingsVisibility.get("wifi_hotspot_report_locations")) {
			Preference pref = findPreference("wifi_hotspot_report_locations");
			getPreferenceScreen().removePreference(pref);
		}
		if (!mSettingsVisibility.get("auto_connect")) {
			Preference pref = findPreference("auto_connect");
			getPreferenceScreen().removePreference(pref);
		}
		if (!mSettingsVisibility.get("notifications_enabled")) {
			Preference pref = findPreference("notifications_enabled");
			getPreferenceScreen().removePreference(pref);
		}

		if (!mSettingsVisibility.get("hnd_enabled")) {
			Preference pref = findPreference("hnd_enabled");
			getPreferenceScreen().removePreference(pref);
		}
		
		if (!mSettingsVisibility.get("eval_learning_mode")) {
			Preference pref = findPreference("eval_learning_mode");
			getPreferenceScreen().removePreference(pref);
		}

		if (!mSettingsVisibility.get("terms_of_service")) {
			Preference pref = findPreference("terms_of_service");
			getPreferenceScreen().removePreference(pref);
		}
		
		if (!mSettingsVisibility.get("wifi_hotspot_personal_accounts")) {
			Preference pref = findPreference("wifi_hotspot_personal_accounts");
			getPreferenceScreen().removePreference(pref);
		}
		
		if (!mSettingsVisibility.get("ixvirio_help")) {
			Preference pref = findPreference("ixvirio_help");
			getPreferenceScreen().removePreference(pref);
		}
		
		if (!mSettingsVisibility.get("ixvirio_about")) {
			Preference pref = findPreference("ixvirio_about");
			getPreferenceScreen().removePreference(pref);
		}

		if (!mSettingsVisibility.get("radio_control")) {
			Preference pref = findPreference("radio_control");
			getPreferenceScreen().removePreference(pref);
		}
		
		if (!mSettingsVisibility.get("blackhole_avoidance")) {
			Preference pref = findPreference("blackhole_avoidance");
			getPreferenceScreen().removePreference(pref);

		}
		
		
		HotspotService hs = HotspotService.getInstance();
		if (hs != null)
		{
			HotspotPolicy hp = hs.getHotspotPolicy();
			if (!mSettingsVisibility.get("hysteresis")) {
				Preference pref = findPreference("hysteresis");
				getPreferenceScreen().removePreference(pref);
				hotspotLog(TAG,"removing hysteresis");
			}
				
			// The venue entry is removed only when the policy lets the user set neither venue key.
			// refreshVenueMenu attaches its listener under the opposite condition.
			if (!hp.isUserSettable("venue-feature-enabled") && !hp.isUserSettable("venue-message-quiet")) {
				Preference pref = findPreference("venue_message_pref");
				getPreferenceScreen().removePreference(pref);
				hotspotLog(TAG,"removing Venue Message");
			}
			
			if (!hp.isUserSettable("summary-notifications-enabled")) {
				Preference pref = findPreference("usage_summary_pref");
				getPreferenceScreen().removePreference(pref);
				hotspotLog(TAG,"removing Usage Summary");
			}
		}
		else
		{
			// With no service there is no policy to consult, so the hysteresis, venue and
			// usage-summary entries are all dropped.
			Preference pref1 = findPreference("hysteresis");
			getPreferenceScreen().removePreference(pref1);
			Preference pref2 = findPreference("venue_message_pref");
			getPreferenceScreen().removePreference(pref2);
			Preference pref3 = findPreference("usage_summary_pref");
			getPreferenceScreen().removePreference(pref3);
			hotspotLog(TAG,"No policy available: removing hysteresis, venue message and usage summary");
		}
	}	

	@Override
	protected void onStart() {
		super.onStart();
		// The new HotspotSettings is created before the old one is disconnected. Its
		// settingsChanged override is the only caller of refreshVisibility, so the screen is built
		// whenever that callback fires.
		HotspotSettings oldSettings = mSettings;
		mSettings = new HotspotSettings(this) {
			@Override
			public void settingsChanged() {
				refreshVisibility();
				refreshSettings();
			}
		};

		if (oldSettings != null) {
			oldSettings.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts and preference-change events
		// reach the screen only while it is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);

		// The same listener watches both the hotspot and hotspotservice preference files.
		SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);

		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);	
		
		prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
	}

	/**
	 * Recomputes which entries are visible, reloads the screen from XML and prunes it. It runs on
	 * every settingsChanged callback, before refreshSettings fills in the values.
	 */
	private void refreshVisibility() {
		if (mSettingsVisibility == null)
			setSettingsVisibility(new HotspotSettingsVisibility());
		
		boolean currentHysteresis;
		boolean defaultHysteresis = mSettingsVisibility.get("hysteresis");
		
		// Hysteresis is shown only when the visibility table allows it and HysteresisHelper
		// reports it configurable. When the table says no, the helper is not consulted.
		if (!defaultHysteresis)	{
			currentHysteresis = false;
			hotspotLog(TAG, "Creating settings menu - Hysteresis not to be presented to user");
			
		}
		else { 
			// only show the hysteresis setting when the service allows configuring it
			currentHysteresis = HysteresisHelper.isConfigurable(HotspotService.getInstance(),
					defaultHysteresis);
			hotspotLog(TAG, "Creating settings menu" + currentHysteresis + "," + defaultHysteresis);
		}
			
		mSettingsVisibility.set("hysteresis", currentHysteresis);
		// This runs before the screen is rebuilt below, so it acts on the old screen. On the first
		// call findPreference returns null and the method does nothing.
		refreshHysteresisEnabled();
		
		// The easywifi entry is visible exactly when the policy lets the user set cvn-disabled.
		mSettingsVisibility.set("wifi_hotspot_enable_easywifi", mSettings.isUserSettable("cvn-disabled"));
		
		boolean useLogo = getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms);
		// On versions before Honeycomb the left-icon window feature is requested before the
		// preference content is added, since Android requires window features to be requested
		// before content is set.
		if (useLogo && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB))
		{
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		// Clearing the screen first keeps repeated calls from adding the XML entries a second
		// time.
		PreferenceScreen ps = getPreferenceScreen();
		if (ps != null)
			ps.removeAll();
		addPreferencesFromResource(R.xml.hotspot_menu);
		if (useLogo && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB))
		{	
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon);
			
		}
		adjustLayout();
	}

	@Override
	protected void onStop() {
		// Disconnects the HotspotSettings created in onStart. onStart creates a new one on the
		// next start.
		if (mSettings != null) {
			mSettings.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		
		prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		
		unregisterReceiver(mReceiver);
	}

	/**
	 * Handles clicks on every entry that refresh methods attached this listener to. Each checkbox
	 * branch computes the new state from mSettings, not from the checkbox, and always returns true
	 * to mark the click handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		getSharedPreferences("hotspotservice", MODE_PRIVATE);
		
		hotspotLog(TAG,"On pref click");
		
		if (key.equals("wifi_hotspot_enable_easywifi")) {
			// The entry is greyed out while the new state is applied on a worker thread and
			// re-enabled afterwards, so a second click cannot start a competing toggle. The
			// checkbox shows the new state straight away.
			final boolean newState =  (mSettings.isCvnEnabled() != true);

			greyOutSetting("wifi_hotspot_enable_easywifi", true);
			new Thread() {
				@Override
				public void run() {
					mSettings.setCvnEnabled(newState);
					greyOutSetting("wifi_hotspot_enable_easywifi", false);
				}
			}.start();
			CheckBoxPreference wifiEasywifiEnablePref = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");
			wifiEasywifiEnablePref.setChecked(newState);
		}
			
		else if (key.equals("auto_connect")) {
			CheckBoxPreference autoConnectEnablePref = (CheckBoxPreference) findPreference("auto_connect");
			// Work runs on a worker thread. Turning auto-connect off saves and disables the
			// dependent flags, turning it on restores them, and the entry is greyed out
			// throughout.
			final boolean newState = (mSettings.isAutoConnectEnabled() != true);
			
			new Thread(){
				@Override
				public void run() {
					greyOutSetting("auto_connect", true);
					mSettings.setAutoConnectEnabled(newState);
					if (newState != true)
						disableAllSettings();
					else
						reenableSettings();
					greyOutSetting("auto_connect", false);
				}
			}.start();
			
			if (newState)
				Toast.makeText(this, this.getString(R.string.app_name) + " is being enabled...", Toast.LENGTH_SHORT).show();
			
			// When the adaptive auto-connect resource flag is set, switching off also calls
			// addAutoConnectShutdown on mSettings.
			if (this.getBaseContext().getResources().getBoolean(R.bool.ds_use_adaptive_auto_connect_setting)) 
			{
				if (newState != true)
				{
					mSettings.addAutoConnectShutdown();
				}
			} 
		}
		else if (key.equals("wifi_hotspot_report_locations")) {
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			final boolean newState =  (mSettings.isLocationReportingEnabled() != true);
			mSettings.setLocationReportingEnabled(newState);
			
			cbPref.setChecked(newState);
		}
		else if (key.equals("hysteresis")) {
			hotspotLog(TAG, "on preference click for hysteresis for preference key=" + preference.getKey());
			// An unchecked box leads to setHysteresisType(true) and a checked box to false. This
			// matches refreshHysteresisEnabled, which leaves the box unchecked when hysteresis is
			// present.
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			if (!cbPref.isChecked()){
				hotspotLog(TAG,"Set None, we have hysteresis, motion detection is enabled");
				mSettings.setHysteresisType(true);
			} else {
				hotspotLog(TAG,"Set Agressive, we do not have hysteresis, motion detection is disabled");
				mSettings.setHysteresisType(false);
			}
		}
		else if (key.equals("ixvirio_help")) {
			try
			{ 
				// The target class comes from a string resource and is launched in the service's
				// package. An empty name launches nothing, and any exception, such as one caused
				// by a missing service instance, is only logged.
				String classStr = getString(R.string.help_activity_class);
				if ((classStr != null) && (classStr.length() > 0))
				{
					Intent myIntent = new Intent();
					myIntent.setClassName(HotspotService.getInstance().getPackageName(), classStr);
					startActivity(myIntent);
				}
			} 
			catch (Exception e) 
			{
				hotspotLog(TAG, "Exception in trying to show help activity: " + e.toString());
			}
		}
		else if (key.equals("wifi_hotspot_personal_accounts")) {
			try
			{				
				String className = getString(R.string.personal_accounts_activity_class);
				if ((className != null) && (className.length() > 0))
				{
					Intent intent = new Intent();
					
					intent.setClassName(HotspotService.getInstance().getPackageName(), className);
					startActivity(intent);
				}
			} 
			catch (Exception e) 
			{
				hotspotLog(TAG, "Exception in showPersonalAccounts(): " + e.toString());
			}
		}
		else if (key.equals("ixvirio_uuid")) {
			mSettings.copyUuidToClipboard();
		}
		else if (key.equals("notifications_enabled")) {
			boolean newState =  (mSettings.isNotificationsEnabled() != true);
			mSettings.setNotificationsEnabled(newState);
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			cbPref.setChecked(newState);
		}
		else if (key.equals("hnd_enabled")) {
			// Flips the stored value: for example, if isHndEnabled() returns true, the box is
			// cleared and false is written back.
			boolean val = mSettings.isHndEnabled();
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			cbPref.setChecked(!val);
			mSettings.setHndEnabled(!val);
		}
		else if (key.equals("eval_learning_mode")) {
			boolean val = mSettings.isEvalLearningModeEnabled();
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			cbPref.setChecked(!val);
			mSettings.setEvalLearningModeEnabled(!val);
		}
		else if (key.equals("home_network_wizard")) {
			// Unlike help and personal accounts, this activity and the two below are started in
			// this app's own package, with no exception handling.
			String classStr = getString(R.string.home_network_activity_class);
			if ((classStr != null) && (classStr.length() > 0))
			{
				Intent myIntent = new Intent();
				myIntent.setClassName(this.getPackageName(), classStr);
				startActivity(myIntent);
			}
		}
		else if (key.equals("terms_of_service")) {
			String classStr = getString(R.string.display_global_eula_class);
			if ((classStr != null) && (classStr.length() > 0))
			{
				Intent myIntent = new Intent();
				myIntent.setClassName(this.getPackageName(), classStr);
				startActivity(myIntent);
			}
			
		}
		else if (key.equals("ixvirio_about")) {
			
			Intent myIntent = new Intent();
			String classname = getString(R.string.intro_sequence_activity_class);
			
			if ((classname != null) && (classname.length() > 0))
			{
				// The fromAbout extra lets the started activity tell that it was opened from this
				// screen.
				myIntent.putExtra("fromAbout", true);
				myIntent.setClassName(this.getPackageName(), classname);
				startActivity(myIntent);
			}
		}
		else if (key.equals("radio_control")) {
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			final boolean newState =  (mSettings.isRadioControlEnabled() != true);
			mSettings.setRadioControlEnabled(newState);
			
			cbPref.setChecked(newState);
		}
		else if (key.equals("venue_message_pref")) {
			mSettings.showVenueMessagePrefActivity();
		}
		else if (key.equals("usage_summary_pref")) {
			mSettings.showUsageSummaryPrefActivity();
		}
		else if (key.equals("blackhole_avoidance")) {
			mSettings.showBhaActivity();
		}
		
		return true;
	}

	private void refreshIxvirioUuid() {
		Preference pref = findPreference("ixvirio_uuid");
		// The summary shows the uuid, and clicking the entry copies it to the clipboard through
		// onPreferenceClick.
		pref.setSummary(mSettings.getUuidPrefString());
		pref.setOnPreferenceClickListener(this);
	}
	
	private void refreshIxvirioVersion() {
		Preference pref = findPreference("ixvirio_version");
		pref.setSummary(mSettings.getVersion());		
	}
	
	private void refreshIxvirioAbout() {
		if (mSettingsVisibility.get("ixvirio_about")) {
			Preference pref = findPreference("ixvirio_about");
			pref.setOnPreferenceClickListener(this);
		}
	}

	private void refreshIxvirioTnCs() {
		if (mSettingsVisibility.get("terms_of_service")) {
			Preference pref = findPreference("terms_of_service");
			pref.setOnPreferenceClickListener(this);
		}
	}
	
	private void refreshHelp() {
		if (mSettingsVisibility.get("ixvirio_help")){
			Preference helpPref = findPreference("ixvirio_help");
			helpPref.setOnPreferenceClickListener(this);
		}
	}
	
	/**
	 * The checkbox is clickable only while the network is up and auto-connect is on. Otherwise its
	 * listener is removed so clicks never reach onPreferenceClick, although the checked state
	 * still mirrors the setting.
	 */
	private void refreshEasywifiEnable() {
		if (mSettingsVisibility.get("wifi_hotspot_enable_easywifi")) {
			CheckBoxPreference wifiEasywifiEnablePref = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");
			if (mNetworkStatus && mSettings.isAutoConnectEnabled()) {
				wifiEasywifiEnablePref.setEnabled(true);
				wifiEasywifiEnablePref.setOnPreferenceClickListener(this);
			} else {
				wifiEasywifiEnablePref.setEnabled(false);
				wifiEasywifiEnablePref.setOnPreferenceClickListener(null);
			}
			wifiEasywifiEnablePref.setChecked(mSettings.isCvnEnabled());
		}
	}
	/**
	 * Applies the same gating as refreshEasywifiEnable: network up and auto-connect on.
	 */
	private void refreshReportLocationEnable()
	{
		hotspotLog(TAG, "refresh report locations");
		if (mSettingsVisibility.get("wifi_hotspot_report_locations")) {
			CheckBoxPreference wifiReportLocationPref = (CheckBoxPreference) findPreference("wifi_hotspot_report_locations");
			if (mNetworkStatus && mSettings.isAutoConnectEnabled()) {
				wifiReportLocationPref.setEnabled(true);
				wifiReportLocationPref.setOnPreferenceClickListener(this);
			} else {
				wifiReportLocationPref.setEnabled(false);
				wifiReportLocationPref.setOnPreferenceClickListener(null);
			}
			getSharedPreferences("hotspotservice", MODE_PRIVATE);
			wifiReportLocationPref.setChecked(mSettings.isLocationReportingEnabled());
		}
	}
	
	private void refreshPersonalAccounts() {
		if (mSettingsVisibility.get("wifi_hotspot_personal_accounts")) {
			Preference pref = findPreference("wifi_hotspot_personal_accounts");

			// While the network is up, the entry is enabled only if HotspotDB reports space
			// available. If not, its summary switches to the storage-full message and it is
			// disabled.
			if (mNetworkStatus) {
				if (HotspotDB.isSpaceAvailable(this, 0)) {

					pref.setSummary(getString(R.string.wifi_hotspot_personal_accounts_summary));
					pref.setEnabled(true);
					pref.setOnPreferenceClickListener(this);
				} else {
					pref.setSummary(getString(R.string.sdcard_full_or_not_present));
					pref.setEnabled(false);
					pref.setOnPreferenceClickListener(null);
				}
			} else {
				pref.setSummary(getString(R.string.wifi_hotspot_personal_accounts_summary));
				pref.setEnabled(false);
				pref.setOnPreferenceClickListener(null);
			}
		}
	}

	/**
	 * Reads the auto-connect key from the hotspotservice file. When the key is absent, the
	 * resource default is used.
	 */
	private void refreshAutoConnectEnable() {
		if (mSettingsVisibility.get("auto_connect")) {
			CheckBoxPreference pref = (CheckBoxPreference) findPreference("auto_connect");
			pref.setOnPreferenceClickListener(this);
			SharedPreferences sharedPref = getSharedPreferences("hotspotservice",Context.MODE_PRIVATE);
			Boolean check = this.getBaseContext().getResources().getBoolean(R.bool.ds_auto_connect_default);
			pref.setChecked(sharedPref.getBoolean("auto-connect",check));
		}
	}

	private void refreshNotificationsEnabled() {
		if (mSettingsVisibility.get("notifications_enabled")) {
			HotspotService srvc = HotspotService.getInstance();
			if (srvc != null)
			{
				// Attaches the listener only when the service exists and the policy lets the user
				// set notifications. Otherwise the entry keeps the state it loaded with from XML.
				if (srvc.getHotspotPolicy().isUserSettable("notifications-enabled")) {
					CheckBoxPreference pref = (CheckBoxPreference) findPreference("notifications_enabled");
					pref.setOnPreferenceClickListener(this);
					pref.setChecked(mSettings.isNotificationsEnabled());
				}
			}
		}
	}

	/**
	 * Shows the box checked exactly when HysteresisHelper reports no hysteresis, because
	 * checkedIfNoHysteresis is always true here.
	 */
	private void refreshHysteresisEnabled() {
		
		boolean checkedIfNoHysteresis = true;
		if (mSettingsVisibility.get("hysteresis")) {
			HotspotService svc = HotspotService.getInstance();
			CheckBoxPreference pref = (CheckBoxPreference) findPreference("hysteresis");
			hotspotLog(TAG, "refresh hysteresis");
			if (pref != null) {
				if (mSettingsVisibility.get("hysteresis")) {
					hotspotLog(TAG, "refresh hysteresis ENABLED");
					pref.setEnabled(true);
					boolean hasHystersis = HysteresisHelper.hasHysteresis(svc, pref.isChecked());
					pref.setChecked(hasHystersis ? false : checkedIfNoHysteresis);				
					pref.setOnPreferenceClickListener(this);
				} else {
					hotspotLog(TAG, "refresh hysteresis DISABLED");
					pref.setEnabled(false);
				}
			}
		}
	}

	private void refreshHNDEnabled() {
		if (mSettingsVisibility.get("hnd_enabled")) {
			HotspotService srvc = HotspotService.getInstance();
			// A missing service yields a null policy, so the entry stays unwired and the refresh
			// does not fail.
			HotspotPolicy hp  = (srvc != null) ? srvc.getHotspotPolicy() : null;
			if ((hp != null) && hp.isUserSettable("net-detect-enabled")) {
				CheckBoxPreference pref = (CheckBoxPreference) findPreference("hnd_enabled");
				pref.setOnPreferenceClickListener(this);
				pref.setChecked(mSettings.isHndEnabled());
			}
		}
	}

	@SuppressWarnings("unused")
	private void refreshEvalLearningModeEnabled() {
		if (mSettingsVisibility.get("eval_learning_mode")) {
			HotspotService srvc = HotspotService.getInstance();
			HotspotPolicy hp  = srvc.getHotspotPolicy();
			if (hp.isUserSettable("eval-learning-mode")) {
				CheckBoxPreference pref = (CheckBoxPreference) findPreference("eval_learning_mode");
				pref.setOnPreferenceClickListener(this);
				pref.setChecked(mSettings.isHndEnabled());
			}
		}
	}
	
	private void refreshHomeNetwork() {
		if (mSettingsVisibility.get("home_network_wizard")) {
			Preference pref = findPreference("home_network_wizard");
			pref.setOnPreferenceClickListener(this);
		}

	}
	
	private void refreshRadioControl() {
		if (mSettingsVisibility.get("radio_control")) {
			HotspotService srvc = HotspotService.getInstance();
			HotspotPolicy hp  = (srvc != null) ? srvc.getHotspotPolicy() : null;
			if ((hp != null) && hp.isUserSettable("notifications-enabled")) {
				CheckBoxPreference pref = (CheckBoxPreference) findPreference("radio_control");
				pref.setOnPreferenceClickListener(this);
				pref.setChecked(mSettings.isRadioControlEnabled());
			}
		}
	}
	
	/**
	 * The listener is attached only when the policy lets the user set one of the venue keys. This
	 * matches the adjustLayout condition that keeps the entry on screen.
	 */
	private void refreshVenueMenu()
	{
		Preference pref = findPreference("venue_message_pref");
		HotspotService srvc = HotspotService.getInstance();
		HotspotPolicy hp = (srvc != null) ? srvc.getHotspotPolicy() : null;
		if ((hp != null) && (hp.isUserSettable("venue-feature-enabled") || hp.isUserSettable("venue-message-quiet"))) {
			pref.setOnPreferenceClickListener(this);
		}
	}

	private void refreshUsageSummaryMenu() {
		Preference pref = findPreference("usage_summary_pref");
		HotspotService srvc = HotspotService.getInstance();
		HotspotPolicy hp = (srvc != null) ? srvc.getHotspotPolicy() : null;
		if ((hp != null) && hp.isUserSettable("summary-notifications-enabled")) {
			pref.setOnPreferenceClickListener(this);
		}
	}
	
	private void refreshBlackHoleAvoidance() {
		if (mSettingsVisibility.get("blackhole_avoidance")) {
			Preference pref = findPreference("blackhole_avoidance");
			pref.setOnPreferenceClickListener(this);
		}
	}

	/**
	 * Mirrors changes written to either preference file into three checkboxes. The file keys
	 * differ from the preference keys, for example easywifi-enabled maps to
	 * wifi_hotspot_enable_easywifi.
	 */
	private class PreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Events that arrive before refreshVisibility has created the visibility table are
			// ignored.
			if (mSettingsVisibility == null)
				return;
			if (mSettingsVisibility.get("wifi_hotspot_enable_easywifi") && key.equals("easywifi-enabled")) {
				CheckBoxPreference wifiEasywifiEnablePref = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");
				wifiEasywifiEnablePref.setChecked(sharedPreferences.getBoolean(key, false));
			}
			else if (mSettingsVisibility.get("auto_connect") && key.equals("auto-connect")) {
				// The defaults for a missing value differ per key: false for easywifi, the
				// resource default for auto-connect and true for radio control.
				Boolean check = getBaseContext().getResources().getBoolean(R.bool.ds_auto_connect_default);
				CheckBoxPreference autoConnectEnablePref = (CheckBoxPreference) findPreference("auto_connect");
				autoConnectEnablePref.setChecked(sharedPreferences.getBoolean(key, check));
			}
			else if (mSettingsVisibility.get("radio_control") && key.equals("radio-control-enabled")){
				CheckBoxPreference radioControlEnablePref = (CheckBoxPreference) findPreference("radio_control");
				radioControlEnablePref.setChecked(sharedPreferences.getBoolean(key, true));
				
			}
		}
	}
}
