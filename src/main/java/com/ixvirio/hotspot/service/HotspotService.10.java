package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service used to provide the CVN service.
 */
public class HotspotService extends Service {

	// Last broadcasted connection status.
	private static int mCurrentStatus = -1;

	private HotspotSessionReporter mSessionReporter;

	// Hotspot core interface.
	private Hotspot mHotspot = null;

	// Hotspot service enable/scheduling services.
	private HotspotScheduler mHotspotScheduler = null;
	private HotspotPolicy mHotspotPolicy = null;
	private LowCostMode mLowCostMode = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HotspotQoE mHotspotQoE = null;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private boolean mLoginRunning = false;
	boolean mLoginSuccess = false;

	// Used to determine if the profile update task is already running
	// and to block new profile update requests from being submitted.
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	private static Context mContext = null;

	private HotspotRadioControl mHotspotRadioControl = null;
	private VpnControllerPwf mVpnControllerPwf = null;

	private WiFiManager mWm = null;

	/**
	 * Only one caller can win the compare-and-set. It returns false while the lock is held, and it
	 * is not reentrant. A caller that gets true must call releaseProfileUpdateLock, or all later
	 * profile updates stay blocked.
	 */
	public final boolean acquireProfileUpdateLock() {
		return mProfileUpdateRunning.compareAndSet(false, true);
	}

	/**
	 * This clears the flag unconditionally, so a call from a non-holder also frees the lock.
	 */
	public final void releaseProfileUpdateLock() {
		mProfileUpdateRunning.set(false);
	}

	/**
	 * Returns true if the profile update task is currently running.
	 *
	 * @return true if profile update task is currently running.
	 */
	public boolean isProfileUpdateRunning() {
		return mProfileUpdateRunning.get();
	}

	/**
	 * Returns whether or not a specific network is secure.
	 *
	 * @return true if the network is secure.
	 *
	 * @throws SecurityUnknownException if we don't know if the connection is secure or not.  
	 *         This does not mean that it is insecure.
	 */
	
	public boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
		return isSecure(new SSID(ssid), bssid);
	}
	
	/**
	 * Returns whether or not a specific network is secure.
	 *
	 * @param ssid SSID of network to query.
	 * @param bssid BSSID of network to query.
	 *
	 * @return true if the network is secure.
	 *
	 * @throws SecurityUnknownException if we don't know if the connection is secure or not.  
	 *         This does not mean that it is insecure.
	 */
	public boolean isSecure(SSID ssid, String bssid)
	    throws SecurityUnknownException {
		// Any exception from the scan-list lookup is logged and falls through to the
		// system-service query, just as a missing entry does.
		try {
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "verifying if " + ssid + "/" + bssid +
				   " is secure");
			// Carrier-preferred networks are reported as open before the scan entry is consulted,
			// even when that entry is marked secure.
			if (isCarrierPreferred(ssid)) {
				Hotspot.hotspotLog("HotspotService", 4,
					   "Network " + ssid + "Carrier Preferred - assumed open");
				return false;
			}
			ScanEntry se = sl.entry(ssid, bssid);
			if (se != null) {
				return se.isSecure();
			}
			Hotspot.hotspotLog("HotspotService", "isSecure(" + ssid.toString() + ", " + bssid + ") - network not found");
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

		// In the case where we don't have a scan entry for the network, ask the android
		// wifi service.

		return isSecureFromSystemService(ssid.toString());
	}

	/**
	 * Blacklists the currently connected network.
	 * If doPermBlackListing is true the network is disabled instead of being
	 * added to the temporary blacklist.
	 * 
	 * @param doPermBlackListing
	 *            true if we should blacklist the network permanently.
	 * 
	 */
	public void blacklistCurrentConnection(boolean doPermBlackListing) {
		try {
			Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + doPermBlackListing + ")");
			// Get current wifi connection info
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
			    Context.WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (CoreUtils.isWifiConnected(mContext, inf)) {
				SSID ssid = getCurrentSsid(inf);
				String bssid = inf.getBSSID();
				if (bssid != null) {
					// The separators are removed, so "aa:bb:cc:dd:ee:ff" is passed on as
					// "aabbccddeeff".
					bssid = bssid.replaceAll(":", "");
				}
				if (doPermBlackListing) {
					doDisableNetwork(ssid.getString(), bssid);
				} else {
					addToBlacklist(ssid, bssid);
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}
	
	/**
	 * Check if autoconnect is enabled in the hotspot service.
	 *
	 * @return true it it is.
	 */
	public boolean autoConnectEnabled() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		boolean autoconnectSetting = prefs.getBoolean("auto-connect", true);
		boolean autoWithoutNotifications = true;
		boolean autoWithoutLocation = true;
		if (mHotspotPolicy != null) {
			autoWithoutNotifications = mHotspotPolicy.getValueBoolean("autoconnect-without-notifications", true);
			autoWithoutLocation = mHotspotPolicy.getValueBoolean("autoconnect-without-location", true);
		} else {
			Hotspot.hotspotLog("HotspotService", "autoConnectEnabled: Unable to get policy values (no policy object)");
		}
		// Auto-connect needs the stored preference. Missing location permission or blocked
		// notifications disable it only when the matching policy value is false. Both policy
		// values default to true, so with no policy object only the preference decides.
		boolean result = (autoconnectSetting && (haveLocationPermission() || autoWithoutLocation) && (VenueMessage
				.notificationsAllowed(this) || autoWithoutNotifications));
		Hotspot.hotspotLog("HotspotService", "autoConnectEnabled => " + result);
		return result;
	}
	
	/**
	 * Change the value of auto connect flag.
	 *
	 * @param state new state of the auto connect flag.
	 */
	@SuppressLint("CommitPrefEdits")
	public void setAutoConnectEnabled(boolean state) {
		// The old flag is the effective state, which includes policy and permission checks, while
		// the new flag is the raw requested value. The preference is written with commit(), which
		// is synchronous, so the re-check in handleAutoConnectChange reads the new value.
		boolean oldFlag = autoConnectEnabled();
		boolean newFlag = state;
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("auto-connect", state);
		spe.commit();
		handleAutoConnectChange(oldFlag, newFlag);
	}
	
	protected String selectMessage(int old, int recent) {
		// Devices at API level 9 or lower get the old string resource. For example, SDK_INT 9
		// selects old and 10 selects recent.
		return getString(android.os.Build.VERSION.SDK_INT <= 9 ? old : recent);
	}

	private void handleAutoConnectChange(boolean oldFlag, boolean newFlag) {
		try {
			// Only a change of state acts here. true to true and false to false do nothing.
			if (oldFlag) {
				if (!newFlag) {
					// Auto-connect has been disabled.
					// Cancel all scheduled tasks except the stats update task.
					mHotspotScheduler.cancelAllScheduleItemExcluding(new String[] {
							HotspotStatsUpdateTask.TYPE});

					// Clean up the network list to remove any temporary entries
					trimPreferredList(-1, false);
					
					/* clear Venue Message notification */
					HotspotNotificationManager.getInstance().hideNotification(true);
					// Clear TC notification
					HotspotNotificationManager.getInstance().hideTCNotification();

					if (!persistentPostLoginMessages()) {
						// Clear post-login notification.
						HotspotNotificationManager.getInstance().hidePostLoginNotification();
					}
				}
			} else {
				if (newFlag) {
					// Auto connect is now enabled
					bootStrapSchedulerTasks();

					// Scheduler tasks are bootstrapped before this check, so they stay scheduled
					// even when policy or missing permissions keep the effective auto-connect
					// state off and this returns.
					if (!autoConnectEnabled()) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
						return;
					}

					if (mWm != null && mWm.isWifiEnabled()) {
						if (!CoreUtils.isWifiConnected(mContext, null)) {
							Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
							// Reschedule the scan to make sure we have entries refreshed immediately
							scheduleScanTask(true);

							int icon = R.drawable.ds_status_offline;
							// Show the not-connected notification.
							String message = selectMessage(R.string.ds_old_wifi_not_connected,
									R.string.ds_wifi_not_connected);
							postServiceNotification(message, icon, 0);
						} else {
							Hotspot.hotspotLog("HotspotService",
									4,
									"handleAutoConnectChange: autoLogin is now enabled and we are on wifi.  We will initiate a hotspot login if needed.");
							if (!mLowCostMode.getLoginForNonManagedDisabled()) {
								// This prevents a second login while one is running or after one
								// has succeeded for this connection.
								if (!mLoginSuccess && !mLoginRunning) {
									setHotspotLogin("Autoconnection enabled");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}
	
	@SuppressLint("CommitPrefEdits")
	private void handleNetworkNotConnected() {
		try {
			Hotspot.hotspotLog("HotspotService", "handleNetworkNotConnected rescheduling scanning");
			// Reschedule the scan
			scheduleScanTask(true);
			// Registration state 151 clears the stored registration status and resets the signup
			// and VPN registration flags.
			if (getRegState() == 151) {
				SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);
				SharedPreferences.Editor prefedit = prefs.edit();
				prefedit.remove("registration-status");
				prefedit.commit();
				setSignupComplete(false);
				setVpnRegistered(false);
			}
			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("status", 6);
			boolean manual = manualConnect();
			i.putExtra("manualconnect", manual);
			Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);

			// The broadcast is sticky, so receivers registered later still get the last status.
			mContext.sendStickyBroadcast(i);
			Hotspot.hotspotLog("HotspotService", "No connectivity");					

			HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

			int icon = R.drawable.ds_status_offline;
			String message = selectMessage(R.string.ds_old_wifi_not_connected,
					R.string.ds_wifi_not_connected);
			postServiceNotification(message, icon, 0);
			
			// Clear notification
			hnm.hideNotification(101);
			
			if (!persistentPostLoginMessages()) {
				// Clear post-login notification.
				hnm.hidePostLoginNotification();
			}
			
			trimPreferredList(-1, true);

			setCurrentNetwork(null, null);
			mHotspotQoE.resetQos(this);

			// Hotspot and session teardown runs only when the last broadcast status was 1.
			// mCurrentStatus is static, so it is shared by all instances of the service.
			if (mCurrentStatus == 1) {
				if (mVpnControllerPwf != null)
					mVpnControllerPwf.vpnDisconnect();
				Hotspot.hotspotLog("HotspotService", 4,
						"handleNetworkNotConnected() - calling disconnect and session end.  Got a disconnect when current status was online.");
				mHotspot.hotspotDisconnect(false);
				mHotspot.hotspotSaveState();
				mSessionReporter.sessionEnded();
				mSessionReporter.vpnSessionEnd();
			}

			// network disconnected from cvn profile. doing intelligent selection again
			setVpnTriggered(null);
			setDisconnectOccurred();

			// mWm is used without the null check that handleAutoConnectChange applies.
			if (mWm.isWifiEnabled()) {
				if (HotspotRadioControl.isWifiAppEnabled(mContext)
						&& (mHotspotRadioControl.isRadioControlOn() == true)) {
					if (!CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
						if(mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
							// wifi enable period has not been set for this connection attempt,
							// set WiFi connection time to 'zero' and begin timing.
							mHotspotRadioControl.setWifiEnableConnectionPeriod();
						}
					}
					
					if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
						mHotspotRadioControl.initializeRadioControlScans();
					} 
				}
			}
				
			// The status is set last so that the earlier mCurrentStatus == 1 test sees the status
			// from before this disconnect.
			setCurrentStatus(6);
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}

	/**
	 * mHotspotRadioControl, mIntelligentNetworkManager and mSessionReporter must be set before
	 * this is called. Failures are declared as NullPointerException and propagate to the caller.
	 */
	private void handleNetworkConnectToWifi(WifiInfo inf) throws NullPointerException {
		boolean isInCvn = false;

		// wifi AP connected - stop AP connection period
		mHotspotRadioControl.wifiConnected(mContext);

		// Clear AP disconnected period for X-Radio feature
		mHotspotRadioControl.clearWifiEnableConnectionPeriod();
		
		// Updates mLastBssid from Location History
		if(mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
			if(cvnDisabled() == true) {
				handleConnectionHistoryConnectionStateChange(inf, true);
			}
			doWifiRadioDisableCheck();
			
			HND.getInstance().cancelHNDNotificationAndDialog();
		}
		
		SSID ssid = getCurrentSsid(inf);

		String hndSsid = HotspotHNDReport.getHndSsid(mContext);
		// An SSID object is compared here with a plain String.
		if (hndSsid != null && ssid.equals(hndSsid)) {
			Hotspot.hotspotLog("HotspotService", "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
			HotspotHNDReport.incCounter(mContext, "hnd-connections");
		}

		// See if we are connecting to an previously inserted entry.
		// If so, remove it.
		ScanList sl = getScanList();
		SSID inserted = sl.insertedSsid();
		// An inserted entry is removed only when it is not the network just joined. The joined one
		// is kept.
		if (inserted != null && !inserted.equals(ssid)) {
			Hotspot.hotspotLog("HotspotService", "handleNetworkConnectToWifi: Removing inserted network " +
				   inserted.toString());
			removeNetwork(inserted, inserted.secure());
		}

		// Scan results need location permission above API 22. Without it, the scan-table lookup
		// and refresh are skipped.
		if (haveLocationPermission() ||
		    android.os.Build.VERSION.SDK_INT <= 22/* android.os.Build.VERSION_CODES.LOLLIPOP_MR1 */) {
			Hotspot.hotspotLog("HotspotService", "current network entry - not in scanlist - process scan results");
			ScanEntry se = null;
			if ((ssid != null) && (ssid.getBssid() != null)) {
				se = sl.entry(ssid, ssid.getBssid());
			}
			if (se == null) {
				Hotspot.hotspotLog("HotspotService", "Connected network not in scan table; updating now");
				doProcessScanResults();
			}
		}
		// TODO: use something to see if this actually for sure
		// is a community network or not.
		if (isInProfileDbAlt(ssid, ssid.getBssid()) ||
		    getInstance().isCarrierPreferred(ssid)) {
			isInCvn = true;
		}
		if (isInCvn == false) {
			mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_WIFI,
										SwitchReporter.Reason.REMEMBERED_NETWORK);
		}

		// Wifi connection, clear current hnd insert network value
		HotspotHNDReport.clearNetwork(mContext);

		if (cvnDisabled() == true) {
			// Because mCurrentSsid and mCurrentBssid are overwritten inside this block, the
			// duplicate check below then sees the new network as already current. It returns
			// before the blacklist and login handling whenever the BSSID is non-null.
			if (((ssid.getBssid() != null) && (mCurrentBssid != null)
					&& !mCurrentBssid.equals(ssid.getBssid()))
					|| ((mCurrentSsid != null) && (!ssid.equals(mCurrentSsid))))
			{
				Hotspot.hotspotLog("HotspotService", 4,
					   "handleNetworkConnectToWifi() - cvnDisabled.  Calling session end for any previous thing.");
				mSessionReporter.sessionEnded();
				mSessionReporter.vpnSessionEnd();
				boolean isSecure = false;
				mCurrentBssid = ssid.getBssid();
				mCurrentSsid = ssid.getString();
				try {
					isSecure = isCurrentConnectionSecure();
				} catch (SecurityUnknownException se) {
					// Unknown security is recorded as not secure for the session.
					isSecure = false;
					Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
				}
				Hotspot.hotspotLog("HotspotService", 4,
					   "handleNetworkConnectToWifi() - cvnDisabled.  Resetting session start values here.");
				// The session start time is given in seconds, not milliseconds.
				mSessionReporter.updateSessionStartValues(
						System.currentTimeMillis() / 1000,
					new SSID(mCurrentSsid, mCurrentBssid, isSecure),
						isSecure,
					false, isMobile4G(mContext));
			}
		}
			
		String newBssid = ssid.getBssid();
		// Only an exact repeat of both SSID and BSSID is ignored. A null BSSID never counts as a
		// repeat, so such events are always processed.
		if ((newBssid != null) && (mCurrentBssid != null) &&
		    mCurrentBssid.equals(newBssid) &&
		    (mCurrentSsid != null) &&
		    ssid.equals(mCurrentSsid)) {
			Hotspot.hotspotLog("HotspotService", "Ignoring connection event for current Wi-Fi network");
			// Don't report connects for already connected networks
			return;
		}
		// If we got a connection notification but we're already connected to a
		// wifi network.  This shouldn't happen.  Call disconnected and removed
		// session start info so it these are resat.
		if ((mCurrentBssid != null) ||
		    (mCurrentSsid != null)) {
			boolean diffBssid;
			// A stored null BSSID differs from any non-null new BSSID. Two nulls count as the same
			// BSSID.
			if (mCurrentBssid == null)
				diffBssid = ((newBssid != null) ? true : false);
			else
				diffBssid = !mCurrentBssid.equals(newBssid);
			boolean diffSsid = ((mCurrentSsid == null) || !ssid.equals(mCurrentSsid));
			if (diffBssid || diffSsid) {
				String s = "";
				if (diffBssid && !diffSsid) {
					s= "handleNetworkConnectToWifi() - Got a connect event for a new bssid with the same ssid with no disconnect.  Probably at a multiple bss venue.";
					Hotspot.hotspotLog("HotspotService", 4,
							   s);
				} else {
					s= "handNetworkConnectToWifi() - Got a connect event for a new ssid with no disconnect.  Did something go wrong?";
					Hotspot.hotspotLog("HotspotService", 5, s);
				}
				if (mCurrentStatus == 1) {
					// The VPN is torn down only when the SSID changed. A BSSID-only change, such
					// as roaming between access points with one SSID, keeps the VPN but still ends
					// the hotspot session.
					if (diffSsid && mVpnControllerPwf != null) {
						mVpnControllerPwf.vpnDisconnect();
					}
					Hotspot.hotspotLog("HotspotService", 4,
						   "handleNetworkConnectToWiFi() - calling disconnect and session end.  Got a connect to new wifi when we had current status of online.");
					mHotspot.hotspotDisconnect(false);
					mHotspot.hotspotSaveState();
					mSessionReporter.sessionEnded();
					mSessionReporter.vpnSessionEnd();
				}
			}
		}
		try {
			/** check if current network is permanently black listed ssid */
			if (isInPermanentBlacklist(ssid)) {
				int icon = R.drawable.ds_status_offline;
				String message = selectMessage(R.string.ds_old_wifi_not_connected,
						R.string.ds_wifi_not_connected);
				postServiceNotification(message, icon, 0); // network not supported
				Hotspot.hotspotLog("HotspotService", "Network State Change, Login, Permanent Blacklist");
				setCurrentNetwork(ssid.getString(), ssid.getBssid());
				setHotspotLogin("Permanent Blacklist");
			} else if (isInBlacklist(ssid, ssid.getBssid())) {
				/** check if blacklist network, set bypass flag, attempt login */
				setBypassBlacklist(true);
				setCurrentNetwork(ssid.getString(), ssid.getBssid());
				setHotspotLogin("Blacklist");
			} else if (ssid.getBssid() != null) {
				/** all other networks, do intelligent selection */
				setCurrentNetwork(ssid.getString(), ssid.getBssid());
				setBypassBlacklist(false);
				Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
				setHotspotLogin("Connectivity Event");
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + e.toString());
		}
	}

	private void handleNetworkDisconnectFromWifi(WifiInfo inf) throws NullPointerException {
		
		Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");

		// Reschedule immediately if we are not connected to wifi
		// Otherwise, let the normal schedule timer handle the scanning
		
		if (!CoreUtils.isWifiConnected(mContext, null)){
			Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi rescheduling scanning now");
			scheduleScanTask(true);
		}
		// The pending profile update is dropped, and mLoginRunning is reset so the next connect
		// can start a login.
		mHotspotScheduler.cancelScheduleItem(HotspotProfileUpdateTask.TYPE);
		mLoginRunning = false;
		// In one-QoS-per-session mode, the single-run flag is reset so the next session can run
		// its own test.
		if (mLowCostMode.getOneQosPerSessionEnabled()) {
			cancelQosTest();
			setSingleQosRun(false);
		} else {
			passiveQosTest();
		}
		HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
		// Show the not-connected notification.
		String message = selectMessage(R.string.ds_old_wifi_not_connected,
				R.string.ds_wifi_not_connected);
		int icon = R.drawable.ds_status_offline;
		postServiceNotification(message, icon, 0);
		// Clear post-login notification.
		if (!persistentPostLoginMessages()) {
			hnm.hidePostLoginNotification();
		}

		setCurrentNetwork(null, null);
		mHotspotQoE.resetQos(this);

		if (mCurrentStatus == 1) {
			if (mVpnControllerPwf != null)
				mVpnControllerPwf.vpnDisconnect();
			Hotspot.hotspotLog("HotspotService", 4,
				   "handleNetworkDisconnectFromWiFi() - calling disconnect and session end.  Got a wifi disconnect when we had current status of online.");
			mHotspot.hotspotDisconnect(false);
			mHotspot.hotspotSaveState();
			mSessionReporter.sessionEnded();
			mSessionReporter.vpnSessionEnd();
		}

		// Reset VPN trigger to null when we disconnected from cvn network.
		// so we can going through vpn trigger processing again.
		setVpnTriggered(null);
		setDisconnectOccurred();

		Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
		i.putExtra("status", 6);
		boolean manual = manualConnect();
		i.putExtra("manualconnect", manual);
		Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
		mContext.sendStickyBroadcast(i);
		Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");

		if (mWm.isWifiEnabled()) {
			cancelGPSTask("handleNetworkDisconnectFromWifi");
			if (HotspotRadioControl.isWifiAppEnabled(mContext)
					&& (mHotspotRadioControl.isRadioControlOn() == true)) {
				if (!CoreUtils.isWifiConnected(mContext, null)) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
					if(mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
						// wifi enable period has not been set for this connection attempt,
						// set WiFi connection time to 'zero' and begin timing.
						mHotspotRadioControl.setWifiEnableConnectionPeriod();
					}
				}
			}
				
			if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
				mHotspotRadioControl.initializeRadioControlScans();
			}
		}
		setCurrentStatus(6);
		// The mobile network monitor is set up only on API 24 (N) and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			setupMobileNetworkMonitor();
		}
	}

	/**
	 * The default is true, but mHotspotPolicy is dereferenced without a null check, unlike in
	 * autoConnectEnabled.
	 */
	boolean persistentPostLoginMessages() {
		return mHotspotPolicy.getValueBoolean("persistent-post-login-message", true);
	}

	private void handleNetworkConnectOther(WifiInfo inf, int type) throws NullPointerException {

		// Reschedule scanning immediately
		
		Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther rescheduling scanning now");
		scheduleScanTask(true);

		HotspotConnectivityManager hcm = HotspotConnectivityManager.getInstance();
		if (hcm.getState() == NetworkInfo.State.CONNECTED) {
			NetworkInfo active = hcm.getInfo();
			if (active != null) {
				if (active.getType() == type) {
					// Status 7 is broadcast only when it changes and the active network is of the
					// given type. This avoids repeated sticky broadcasts.
					if (mCurrentStatus != 7) {
						Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
						i.putExtra("status", 7);
						setCurrentStatus(7);
						mContext.sendStickyBroadcast(i);
					}
				}
			}
			mSessionReporter.setMobile4G(isMobile4G(mContext));
			Hotspot.hotspotLog("HotspotService", "Cellular network");
			// Make sure we are not just in transition.
			if (!CoreUtils.isWifiConnected(mContext, inf)) {
				HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
				String message = selectMessage(R.string.ds_old_wifi_not_connected,
						R.string.ds_wifi_not_connected);
				int icon = R.drawable.ds_status_offline;
				postServiceNotification(message, icon, 0);
				// Clear post-login notification.
				if (!persistentPostLoginMessages()) {
					hnm.hidePostLoginNotification();
				}
				mHotspotQoE.resetQos(this);
				
				if (mCurrentStatus == 1) {
					if (mVpnControllerPwf != null)
						mVpnControllerPwf.vpnDisconnect();
					Hotspot.hotspotLog("HotspotService", 4,
						   "handleNetworkConnectOther() - calling disconnect and session end.  Disconnected from wifi when current status was online.");
					mHotspot.hotspotDisconnect(false);
					mHotspot.hotspotSaveState();
					mSessionReporter.sessionEnded();
					mSessionReporter.vpnSessionEnd();
				}

				// Reset VPN trigger to null when we disconnected from cvn network.
				// so we can going through vpn trigger processing again.
				// TODO: for wifi,mobile and then wifi.. or should
				// probably make this work for cases that we have
				// currentBssid but no wifi connection
				setVpnTriggered(null);
				setDisconnectOccurred();
				// Wifi connection does not trigger network "removed"
				// need clear inserted network if we are connected
				if (mCurrentSsid != null) {
					ScanList sl = getScanList();
					SSID inserted = sl.insertedSsid();
					// Here the inserted entry is removed only when it is the network that was
					// current.
					if (inserted != null && inserted.equals(mCurrentSsid)) {
						Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther: Removing inserted network"
								+ inserted.toString());
						removeNetwork(inserted, inserted.secure());
					}
				}
				setCurrentNetwork(null, null);

			}
			// The blacklist bypass is cleared on every connected event, whether or not Wi-Fi
			// teardown ran.
			setBypassBlacklist(false);
		}
	}
}
