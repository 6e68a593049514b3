package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.BlackholeActivity;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service {
	private Hotspot mHotspot;
	private HotspotConnectionHistory mHotspotConnectionHistory;
	private HotspotRadioControl mHotspotRadioControl;
	private HotspotSessionReporter mSessionReporter;
	private VpnControllerPwf mVpnControllerPwf;
	private static Context mContext = null;
	/**
	 * Static, so these flags are shared by every instance of the service. NetworkState sets both
	 * of them, while WifiNetworkState sets only this one.
	 */
	private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	private boolean mServiceReady;
	private boolean mIntentDisabledWifi;
	private WiFiManager mWm;
	public boolean mEulaNoticeDisplayed;
	private HotspotOftSeenStore mOftSeenStore;
	private NetworkInfo mNetworkStateChangeInfo;
	private String mTCSsid;
	private String mTCBssid;
	private Bundle mTCBundle;
	private boolean mDoingPassiveModeReport;
	/**
	 * Starts at 1, so the first APState intent after construction is dropped and the second is
	 * handled.
	 */
	private int numAPStateChangeReceived = 1;
	private HotspotPolicy mHotspotPolicy;


	/**
	 * Dispatches one start intent by its action string. Every branch that returns normally ends
	 * with checkServiceThread and signalWaitObject, except the early returns noted below. An
	 * exception is only logged, and the final signal is then skipped.
	 */
	protected void onHandleIntent(Intent intent, int startId) {

		try {
			SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
			mEulaNoticeDisplayed = prefs.getBoolean("eula-notice-displayed", false);

			String action = intent.getAction();
			// Re-read from preferences on every intent. The global EULA is shown each time until
			// T&C are accepted or the notice flag is persisted as true.
			if (!getGlobalTCAccepted() && !mEulaNoticeDisplayed) {
				HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();
				hotspotNotificationManager.showGlobalEULA();
			}

			// An intent without an action is handled as a Login request.
			if (action == null) {
				Hotspot.hotspotLog("HotspotService", "null action");
				action = "com.ixvirio.hotspot.HotspotService.Login";
			}


			if (handleAggregateReport()) {
				hotspotAggregateReport();
			}

			Hotspot.hotspotLog("HotspotService", "onHandleIntent: " + action);

			int regState = getRegState();

			// ActiveApp and AnalyticsAlarmFired bypass this check, so they still run when this app
			// is not the active SDK. The check applies only after T&C acceptance and with reg
			// state 150 or 151.
			if (!action.equals("com.ixvirio.hotspot.HotspotService.ActiveApp")
					&& !action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")
					&& getGlobalTCAccepted()
					&& (regState == 151 || regState == 150)
					&& !checkAndUpdateActiveApp()) {
				Hotspot.hotspotLog("HotspotService", 4, "onHandleIntent - We are not active SDK.  Signaling service stop.");
				mServiceReady = false;
				checkServiceThread();
				signalWaitObject();
				return;
			}


			if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
				// While dozing, the scheduler run is deferred to a job rather than run at once.
				if (isDozing()) {
					scheduleDeferredJob(2);
				} else
					runSchedulerNow(false);

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {

				// On an upgrade login, the current session is disconnected before the blacklist
				// bypass and the login are set.
				if (intent.getBooleanExtra("upgrade", false))
					mHotspot.hotspotDisconnect(true);
				boolean bypass = intent.getBooleanExtra("manual_login", false);
				setBypassBlacklist(bypass);

				Hotspot.hotspotLog("HotspotService", "external login set bypassBlacklist to " + bypass);

				setHotspotLogin("Service Login");
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AlarmTask")) {
				String task = intent.getStringExtra("task");
				Hotspot.hotspotLog("HotspotService", 4, "SERVICE ALARM TASK : " + task);
				doAlarmTask(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
				setHotspotLogout();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
				setDisconnectOccurred();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
				setProfileUpdate();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
				setLocationAvail();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
				mNetworkStateChange.set(true);
				mMobileStateChange.set(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.VpnState")) {
				handleVpnIntent(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {

				// A missing extra leaves the field null and nothing else happens. Only CONNECTING,
				// CONNECTED and DISCONNECTED raise the change flag.
				mNetworkStateChangeInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if (mNetworkStateChangeInfo != null) {
					NetworkInfo.DetailedState nwState = mNetworkStateChangeInfo.getDetailedState();
					if (mHotspotPolicy.getValueBoolean("eval-mode-on")
							&& getGlobalTCAccepted()) {
						EvalModeManager.processOsNetworkInfo(nwState, HotspotService.this);
					}
					if (nwState.equals(NetworkInfo.DetailedState.CONNECTING)
							|| nwState.equals(NetworkInfo.DetailedState.CONNECTED)
							|| nwState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
						Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
						mNetworkStateChange.set(true);
					} else {
						Hotspot.hotspotLog("HotspotService", "Ignoring WiFi state change: " + nwState.toString());
					}
				}
			}
			else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
				// Without the extra, WIFI_STATE_UNKNOWN is passed on to eval mode and to the
				// connectivity manager.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				// inform the eval mode manager that the WiFi state has changed from the intent.
				if (mHotspotPolicy.getValueBoolean("eval-mode-on") && getGlobalTCAccepted()) {
					EvalModeManager.processWifiOnOff(state, HotspotService.this);
				}

				HotspotConnectivityManager hcm = HotspotConnectivityManager.getInstance();
				hcm.setWiFiState(state);

				runSchedulerNow(true);

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
				clearBlacklist();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {

				boolean permanent = intent.getBooleanExtra("permanent", false);
				blacklistCurrentConnection(permanent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean permanent = intent.getBooleanExtra("permanent", false);

				Hotspot.hotspotLog("HotspotService",
						"Processing intent SERVICE_ADD_BLACKLIST");

				// Only when both values are null is the current connection used. A permanent
				// request disables the network instead of blacklisting it.
				if (ssid == null && bssid == null) {
					blacklistCurrentConnection(permanent);
				} else if (permanent) {
					doDisableNetwork(ssid, bssid);
				} else {
					Hotspot.hotspotLog("HotspotService", "Black listing because requested to do so by an intent");
					addToBlacklist(ssid, bssid);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
				doConnectTo(ssid, bssid, bypassBlacklist);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				doDisableNetwork(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				deleteFromBlacklist(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
				// All three T&C values must already be stored, otherwise this action does nothing.
				// The SSID is kept in hex form and unhexed only for display.
				if (mTCSsid != null && mTCBssid != null && mTCBundle != null) {
					Hotspot.hotspotLog("HotspotService", "Black listing because displaying T&C");
					addToBlacklist(mTCSsid, mTCBssid);

					HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();
					int statusAlert = R.drawable.ds_status_alert;

					String notificationTitle = selectMessage(R.string.ds_old_hotspot_tc_notification, R.string.ds_hotspot_tc_notification);
					hotspotNotificationManager.displayTCNotification(notificationTitle, CoreUtils.unhexString(mTCSsid), statusAlert, mTCBundle);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
				boolean wake = intent.getBooleanExtra("wake_service", false);
				if (wake)
					mHotspot.hotspotEasywifiNetworkEnableLocally();

				// Signup, VPN registration and reg state are cleared before checkAutoSignup, so
				// auto signup starts from an unregistered state.
				if (hasNumberChanged()) {
					setSignupComplete(false);
					setVpnRegistered(false);
					clearRegState();
					checkAutoSignup();
				}
				checkRCWifiTiggers();
				if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();

				WifiInfo wi = mWm.getConnectionInfo();
				// A supplicant in the DISCONNECTED state gets a reconnect. Any other state, or a
				// null WifiInfo, runs the scheduler instead.
				if (wi != null && wi.getSupplicantState() == SupplicantState.DISCONNECTED) {
					reconnect();
				} else {
					runSchedulerNow(true);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
				onEulaChange(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
				Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
				mDoingPassiveModeReport = true;
				setTestNetwork();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
				mSessionReporter.onShutDown();
				mHotspotRadioControl.onShutDown();
				resetState();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
				resetState();
				setFirstScanProcessed(false);
				setReportFailures(1);

				ScanList sl = getScanList();
				sl.clear();
				trimPreferredList(-1, true);

				// The stored registration status is cleared at boot unless the reg state is 150.
				if (getGlobalTCAccepted() && getRegState() != 150) {
					SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
					SharedPreferences.Editor spe = sp.edit();
					saveString(spe, "registration-status", null);
					spe.commit();
				}

				if (getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
					HND.getInstance().cancelHNDNotificationAndDialog();
				}

				Resources r = mContext.getResources();

				// With this resource set, auto-connect is forced back to true on every boot.
				if (r.getBoolean(R.bool.ds_use_adaptive_auto_connect_setting)) {
					SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean("auto-connect", true);
					spe.commit();
				}
				Hotspot.hotspotLog("HotspotService", "Boot complete: clearing blacklist");
				clearBlacklist();

				// need to initialize the radio control alarms.
				if (getGlobalTCAccepted()) {
					mHotspotRadioControl.rebootRadioMonitorAlarm();
				}

				// need to reset the WiFi application disabled period.
				mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();

				// Captured before any triggerEnableWifi call in this branch. The check further
				// down reads the live state again, because enable-at-reboot may have changed it.
				boolean wifiDisabled = mWm == null || !mWm.isWifiEnabled();
				// need to reset the WiFi enabled attempt period.
				if (mHotspotConnectionHistory != null)
					mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();

				// check if we need to schedule the periodic radio control scans.
				if ((getGlobalTCAccepted() && mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
						mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
						mHotspotRadioControl.isRadioControlUserDisablingEnabled()) && wifiDisabled &&
						mHotspotRadioControl.isRadioControlPeriodicCheckEnabled() && !mHotspotRadioControl.triggerEnableWifi(2, false)) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}

				if (getGlobalTCAccepted() && mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot")
						&& mHotspotRadioControl.isRadioControlOn()) {
					mHotspotRadioControl.triggerEnableWifi(8, false);
				}

				// if the WiFi is still disabled and the periodic check flag is
				// enabled.
				if (getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}

				// The EULA notice flag is reset and persisted at boot so the notice can be shown
				// again, and its alarm is then re-armed.
				setEulaScreenDisplayedState(false);
				mEulaNoticeDisplayed = false;

				SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
				SharedPreferences.Editor spe = sp.edit();
				spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
				spe.commit();

				rebootEULANoticeAlarm();

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
				Hotspot.hotspotLog("HotspotService", "SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification ");
				// clear the notification state and set the last sent {ssid,bssid}.
				mOftSeenStore.setNotificationPending(null, null, false);
				mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
						mOftSeenStore.getPendingNotificationBSSID(), System.currentTimeMillis());
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
				scheduleEULANoticeAlarm();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
				// The app enables Wi-Fi only when it is off and radio control is on. Power-event
				// bookkeeping follows only when the enable succeeds.
				if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");
					if (mHotspotRadioControl.triggerEnableWifi(2, false)) {
						if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
							mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();

						mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);
						if (mHotspotRadioControl.isRadioControlUSBChargerEnabled())
							mHotspotRadioControl.initializeRadioControlScans();
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
				// Proceeds when Wi-Fi is on or mWm is null. Wi-Fi is disabled only if the app
				// enabled it at a power event and it is not connected.
				if ((mWm == null || mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {

					if (HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.wifiEnabledAtPowerEvent() &&
							!CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was enabled by app and power event");
						if (mHotspotPolicy.getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")) {
							// A null receiver registers nothing. The call returns the sticky
							// battery intent.
							Intent batteryState = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
							// Scale is read into a double so the division is not integer division.
							// For example, level 15 and scale 100 give 15.0 percent, not 0.
							double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

							// If level or scale is missing, nothing changes, and the
							// enabled-at-power-event flag stays true.
							if (level >= 0 && scale > 0) {
								double percentCharged = (level / scale) * 100;

								if (percentCharged <= mHotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
									Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
									// The disabled-at-power-event flag is set before the disable
									// is triggered.
									mHotspotRadioControl.setWifiDisabledAtPowerEvent(true);
									mHotspotRadioControl.triggerDisableWifi(2);
									mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
									if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
										mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();

									mHotspotRadioControl.cancelRadioControlScans();
								} else
									Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
							}
						} else {
							Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected");
							Hotspot.hotspotLog("HotspotService", String.format("X-Radio: %s is false, not disabling wifi", "wifi-control-check-battery-level-on-power-disconnect"));

							mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
							if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
								mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();

							mHotspotRadioControl.cancelRadioControlScans();
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was connected or was not enabled by app or was not enabled at power connected");
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi") && mHotspotRadioControl.isRadioControlOn()) {
				boolean external = intent.getBooleanExtra("external", false);
				int type = intent.getIntExtra("type", -1);

				if (mHotspotRadioControl.triggerEnableWifi(type, external) && (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
						mHotspotRadioControl.isRadioControlSignalStrengthEnabled())) {
					mHotspotRadioControl.initializeRadioControlScans();
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi") && mHotspotRadioControl.isRadioControlOn()) {
				// Records that this disable came from an intent and not from an internal trigger.
				mIntentDisabledWifi = true;
				mHotspotRadioControl.triggerDisableWifi(11);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
				// Sets the scans left before the external trigger expires. For example, a valid
				// limit of 3 and a missed limit of 2 give 3 + 2 - 1 = 4 scans.
				int scans = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
						mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
				mHotspotRadioControl.setRemainingExternalTriggerScans(scans);
				mHotspotRadioControl.setInitialExternalTriggerScans(scans);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength") && mHotspotRadioControl.isRadioControlOn()) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo active = cm.getActiveNetworkInfo();
				boolean isGSM = false;
				boolean isLTE = false;

				// With WiMAX active, signal strength is ignored. The service signals and returns.
				if (active != null && active.getType() == ConnectivityManager.TYPE_WIMAX) {
					checkServiceThread();
					signalWaitObject();
					return;
				}

				// The fallbacks are tried in order. A missing class aborts the action. An unknown
				// network type falls back to the phone type, leaving isLTE false. Any other
				// failure reads the network type from the platform TelephonyManager.
				TelephonyManager tm = null;
				try {
					tm = new TelephonyManager(mContext);
					isGSM = tm.isNetworkTypeGSM();
					isLTE = tm.isNetworkTypeLTE();
				} catch (ClassNotFoundException ex) {
					checkServiceThread();
					signalWaitObject();
					return;
				} catch (TelephonyManager.NetworkTypeUnknownException nte) {
					try {
						isGSM = tm.isPhoneTypeGSM();
					} catch (TelephonyManager.PhoneTypeUnknownException pte) {
						checkServiceThread();
						signalWaitObject();
						return;
					}
				} catch (Throwable ex) {
					Object tObj = getSystemService(Context.TELEPHONY_SERVICE);
					if (tObj != null) {
						// walk down android API and try again.
						android.telephony.TelephonyManager realtm = (android.telephony.TelephonyManager) tObj;
						isGSM = false;
						isLTE = false;
						switch (realtm.getNetworkType()) {
							case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
								isGSM = true;
								break;
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
								isGSM = true;
								break;
							// CDMA-family types, and any type not listed here, leave both flags
							// false, so the CDMA extra is read.
							case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
								break;
							case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
								isGSM = true;
								isLTE = true;
								break;
						}
					}

				}

				// Each radio type reads its own extra, and every one defaults to -1 when absent.
				int asu = -1;
				if (isLTE) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
					asu = intent.getIntExtra("LteRsrp", -1);
				} else if (isGSM) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
					asu = intent.getIntExtra("GsmSignalStrength", -1);
				} else {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
					asu = intent.getIntExtra("CdmaDbm", -1);
				}

				// Without cell service, Wi-Fi is enabled whatever the signal level is. Thresholds
				// are compared only while cell service exists.
				if (!mHotspotRadioControl.isCellService(mContext, mHotspotPolicy)) {
					if (mHotspotRadioControl.triggerEnableWifi(3, false)) {
						if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
								mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
							mHotspotRadioControl.initializeRadioControlScans();
						}
					}
				} else if (isLTE) {
					// LTE compares an RSRP reading, so it uses its own threshold key.
					if (asu < mHotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold")) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
						mHotspotRadioControl.doPeriodicCheck();
					}
				} else {
					if (asu < mHotspotPolicy.getValueInteger("radio-control-signal-strength-threshold")) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
						mHotspotRadioControl.doPeriodicCheck();
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")
					&& mHotspotRadioControl.isRadioControlOn()) {
				int type = intent.getIntExtra("type", -1);
				if (type == 3) {
					mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
				} else if (type == 4 ||
						type == 5) {

					if (mHotspotRadioControl.checkTelephonySignal()) {
						if (mHotspotRadioControl.triggerEnableWifi(type, false)) {
							if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
									mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
								mHotspotRadioControl.initializeRadioControlScans();
							}
						}
					} else {
						mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
					}
				} else {
					Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
				}
				// Reported for every alarm type, including unknown ones.
				mHotspotRadioControl.signalLowAlarmTriggered();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
				// every other AP state intent is filtered out
				if (numAPStateChangeReceived != 0) {
					// This return skips the checkServiceThread and signalWaitObject calls at the
					// end.
					numAPStateChangeReceived = 0;
					return;
				}

				// set it back to one to get ready for the next intent.
				numAPStateChangeReceived = 1;

				boolean enabled = intent.getBooleanExtra("enabled", false);
				if (enabled) {
					if (mHotspotRadioControl.isRadioControlOn())
						mHotspotRadioControl.setRadioControl(false);
				} else {
					if (!HotspotRadioControl.isAirplaneMode(mContext) && mHotspotRadioControl.isRadioControlOn())
						mHotspotRadioControl.setRadioControl(true);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
				boolean state = intent.getBooleanExtra("state", false);
				if (state) {
					if (mHotspotRadioControl.isRadioControlOn())
						mHotspotRadioControl.setRadioControl(false);
				} else if (mHotspotRadioControl.isRadioControlOn())
					mHotspotRadioControl.setRadioControl(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")) {
				sendAnalytics();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeviceIdentifiersUpdated")) {
				Hotspot.hotspotLog("HotspotService", 4, "Received service jumpstart from a device identifiers update.");
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ActiveApp")) {
				Hotspot.hotspotLog("HotspotService", 4, "Received active app sticky broadcast.");
				String appPackageName = intent.getStringExtra("appPackageName");
				long appActivationTime = intent.getLongExtra("appActivationTime", -1L);

				// Losing active-app status only clears mServiceReady here. The intent still
				// reaches the final signal.
				if (!checkAndUpdateActiveApp(appPackageName, appActivationTime)) {
					Hotspot.hotspotLog("HotspotService", 4, "onHandleIntent - We are not active app.  Must shutdown.");
					mServiceReady = false;
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.VpnPermissionResponse")) {
				if (mVpnControllerPwf != null) {
					int result = intent.getIntExtra("result", 0);

					boolean connectionAvailable = false;

					// The response counts as having a connection only while Wi-Fi is connected and
					// a VPN trigger is recorded.
					if (CoreUtils.isWifiConnected(mContext, null) && getVpnTriggered() != null) {
						Hotspot.hotspotLog("HotspotService", 4, "Received response from VPN permission activity.");
						connectionAvailable = true;
					} else {
						Hotspot.hotspotLog("HotspotService", 4, "Received response from VPN permission activity but vpn wifi appears to be gone.");
					}
					mVpnControllerPwf.handlePermissionResponse(result, connectionAvailable);
				} else
					Hotspot.hotspotLog("HotspotService", 5, "Received response from VPN permission activity, but vpn not controller not running.");
			} else if (action.equals("com.ixvirio.hotspot.bha.service.DoBlackholeNotify")) {
				// clear the notification.
				Blackhole.getInstance().hideNotification();
				// The blackhole notification is hidden before the dialog for the same SSID is
				// shown.
				BlackholeActivity.showBlackholeDialog(mContext, intent.getStringExtra("ssid"));
			}
			checkServiceThread();
			signalWaitObject();

		} catch (Exception ex) {
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}
	}

}
