package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service {

	// Background service of the Hotspot SDK.
	
	private Hotspot mHotspot;
	private HotspotScheduler mHotspotScheduler;
	private WiFiManager mWm;

	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean (false);
	
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mTCSsid = null;
	private String mTCBssid = null;
    private HotspotPolicy mHotspotPolicy;
    
    private Hotspot.DeviceIdentifiers mDeviceIdentifiers = new Hotspot.DeviceIdentifiers();
	private static Context mContext;
	
    private static int mCurrentStatus = -1;

    private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();
	
	private final Object UPDATE_LOCK = new Object();

	private int EWFN_CPID;

	SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);
	
	/**
	 * doAutoSignup() -- auto signup user using device parameters (MSISDN, AndroidID, AdvertId, WiFi MAC)
	 */
	private void doAutoSignup() {
		if (!getGlobalTCAccepted()) {
			int regState = getRegState();
			if (regState == 153) {
				Hotspot.hotspotLog("HotspotService", "Pre-EULA; device reg only");
				doHotspotRegister(153);
			} else {
				finishSignup(false);
			}
			return;
		}

		Hotspot.hotspotLog("HotspotService", "Begin signup");

		// Remove any existing external db before signing up.
		
		HotspotDB.deleteExternalDb(mContext);
		int regState = getRegState();
		if (regState == 151) {
			// Already pending: skip the register call and continue.
			
			Hotspot.hotspotLog("HotspotService",4,"doAccountSetup 1 - we are already in pending state.  Skip hotspotRegister call and continue.");
			Intent intent = new Intent("com.ixvirio.hotspot.REGISTRATION_CHANGE");
			intent.putExtra("registered", "pending");

			// restrict delivery to this package
			String packageName = mContext.getPackageName();
			intent.setPackage(packageName);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			incrementOutstandingThreads("Hotspot Register (Skipped)");
		} else {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
			doHotspotRegister(153);
		}
	}

	/**
	 * getEncryptOption() -- return encoding option for the auto-signup username and password
	 */
	private int getEncryptOption() {
		return getResources().getInteger(R.integer.ds_msisdn_encoding);
	}


	/**
	 * getAndroidId() -- return Android Id
	 */
	private String getAndroidId() {
		return mDeviceIdentifiers.androidId;
	}

	private String getAdvertId() {
		return mDeviceIdentifiers.advertId;
	}
	/**
	 * getMacAddress() -- return WiFi MAC address
	 */
	private String getMacAddress() {
		return mDeviceIdentifiers.wifiMac;
	}


	
	/**
	 * getPhoneNumber() -- return MSISDN phone number
	 */
	
	private String getPhoneNumber() {
		return mDeviceIdentifiers.phoneNumber;
	}

	private String getHashedPhoneNumber() {
		return CoreUtils.md5(getPhoneNumber());
	}

	public boolean getRoaming() {
		boolean roaming = false;		
		try {
			TelephonyManager tmgr = new TelephonyManager(this);
			roaming = tmgr.isNetworkRoaming();
		} catch (Exception e) {
			
		}
		return roaming;
	}



	/**
	 * getDeviceId_2() -- return device id
	 */
	
	private String getDeviceId_2() {
		return mDeviceIdentifiers.deviceId;
		
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String msisdn) {
		return msisdn;
	}
	
	private static String getAutoSignupPasswordFromPhoneNumber(String msISDN) {
		return CoreUtils.md5(msISDN).substring(0, 8);
	}
	
	private static String getAutoSignupUsernameFromMacAddress(String macAddress) {
		return macAddress;
	}
	
	private static String getAutoSignupPasswordFromMacAddress(String macAddress) {
		return CoreUtils.md5(macAddress).substring(0, 8);
	}

	@SuppressLint("CommitPrefEdits")
	private static void setDevicePropertiesNeedUpdate(Context context, boolean mDevicePropertiesNeedUpdate) {
		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("device-properties-need-update", mDevicePropertiesNeedUpdate);
		spe.commit();		
	}

	private static Boolean getDevicePropertiesNeedUpdate(Context context) {
		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getBoolean("device-properties-need-update", false);				 
	}

	
	// Utilities for auto-signup using different combinations of identifiers.
	
	private String getAutoSignupUsername() {
		String username = null;
		String id = null;
		
		
		int encryptOption = getEncryptOption();
        Hotspot.hotspotLog("HotspotService","getAutoSignupUsername: encryptOption = " + encryptOption);
		switch (encryptOption) {
			case 999: // android id
				id = getAndroidId();
				break;
			
			case 3: // device id
				id = getDeviceId_2();
				break;
			
			case 2: // advertising id
				id = getAdvertId();
				if (id == null) {
					Hotspot.hotspotLog("HotspotService",5,"getAutoSignupUsername: advert id unavailabe, falling back to android id.");
					id = getAndroidId();
				}
				break;
				
			case 1: // hashed phone number
				id = getHashedPhoneNumber();
				break;
				
			default:
				id = getPhoneNumber();
				break;
		}
		if (id != null && id.length() > 0) {
			username = getAutoSignupUsernameFromPhoneNumber(id);
		} else if (!mContext.getResources().getBoolean(R.bool.ds_require_phone_number)){
			String macAddress = getMacAddress();
			if (macAddress != null) {
				username = getAutoSignupUsernameFromMacAddress(macAddress);
			}
		}
		return username;
	}

	private String getAutoSignupPassword() {
		String password = null;
		String id = null;
		
		int encryptOption = getEncryptOption();
		switch (encryptOption) {
			case 999: // android id
				id = getAndroidId();
				break;
			
			case 3: // device id
				id = getDeviceId_2();
				break;
			
			case 2: // advertising id
				id = getAdvertId();
				if (id == null) {
					Hotspot.hotspotLog("HotspotService",5,"getAutoSignupPassword: advert id unavailabe, falling back to android id.");
					id = getAndroidId();
				}
				break;
				
			case 1: // hashed phone number
				id = getHashedPhoneNumber();
				break;
				
			default:
				id = getPhoneNumber();
				break;
		}
		
		if (id != null && id.length() > 0) {
			password = getAutoSignupPasswordFromPhoneNumber(id);				
		} else if (!mContext.getResources().getBoolean(R.bool.ds_require_phone_number)){
			String macAddress = getMacAddress();
			if (macAddress != null) {
				password = getAutoSignupPasswordFromMacAddress(macAddress);
			}
		}
		return password;
	}
	
	/**
	 * isSignupComplete() -- Check if sign up is complete (shared preferences).
	 */
	
	public static boolean isSignupComplete(Context ctx) {
		boolean done = false;
		
		SharedPreferences sp = ctx.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		done = sp.getBoolean("signup-complete", false);
		
		return done;
	}

	@SuppressLint("CommitPrefEdits")
	private void setSignupComplete(boolean done) {
		SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		spe.putBoolean("signup-complete", done);
		spe.commit();
		
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + done);
	}

	@SuppressLint("CommitPrefEdits")
	private void clearRegState() {
		SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.remove("registration-status");
		spe.commit();
	}
		
	private int getRegState() {
		SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		String val = sp.getString("registration-status", "unknown");
		int regState = 153;
		if (val.equals("pending")) {
			regState = 151;
		} else if (val.equals("complete")) {
			regState = 150;
		}
        Hotspot.hotspotLog("HotspotService","regStatus: " + val + "; regState: " + regState);		
		return regState;
	}
	
	// service-related shared prefs
	public boolean getGlobalTCAccepted() {
		boolean b = true;
		if (mContext.getResources().getBoolean(R.bool.ds_global_tc_required)) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			int val = sp.getInt("global-tc-accepted", 0);
			b = (val == 1);
		}
		return b;
	}
	
	
	protected int getGlobalTCState() {
		int val = 1;
		if (mContext.getResources().getBoolean(R.bool.ds_global_tc_required)) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			val = sp.getInt("global-tc-accepted", 0);
		}
		return val;
	}
	
	protected String getGlobalTCStateString() {
		String s;
		int val = getGlobalTCState();	
		switch (val) {
		case -1:
			s="declined";
			break;
		case 0:
			s="no-response";
			break;
		case 1:
			s="accepted";
			break;
		default:
			s = "undefined";	
		}
		return s;
	}
	
	public void doDbUpdateCheck() {
		
		// Abort if not in regular operations state
		
		if ((passiveMode()) || 
			(!isSignupComplete(mContext)) ||
			(cvnDisabled()) ||
			(!autoConnectEnabled())) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			return;
		}

		try {
			if (updateDbMonitor.tryUpdate()) {
				
				synchronized(UPDATE_LOCK) {				
					if (mCurrentStatus == 1) {
						Hotspot.hotspotLog("HotspotService", "Setting up external database...");
						HotspotDB.handleExternalDbSetup(mHotspot, mContext);
						Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
						HotspotDB.handleInternalDbUpdate(mContext);
					} else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular") &&
							(mCurrentStatus == 7 || ! CoreUtils.isWifiConnected(mContext, null))) {
						Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");
						HotspotDB.handleExternalDbSetup(mHotspot, mContext);
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			updateDbMonitor.finished();
		}
	}
	
	
	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);

		if (ssid != null) {
			if (bssid != null) {
				if ((mTCSsid != null) && (mTCBssid != null)) {
					if (mTCSsid.equals(ssid) && mTCBssid.equals(bssid) ) {
						Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
						HotspotNotificationManager.getInstance().hideTCNotification();
						// remove from blacklist
						deleteFromBlacklist(mTCSsid, mTCBssid);
						setTCNetwork(null,null,null,0);
					}
				}
			} else {
				// if bssid is null, then only testing ssid
				if ((mTCSsid != null) && (mTCSsid.equals(ssid))) {
					Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
					HotspotNotificationManager.getInstance().hideTCNotification();
					// remove from blacklist
					deleteFromBlacklist(mTCSsid, mTCBssid);
					setTCNetwork(null,null,null,0);
				}
			}
		}
	}

	public void clearTCState() {
		Hotspot.hotspotLog("HotspotService", "clearTCState");

		HotspotNotificationManager.getInstance().hideTCNotification();
		if ((mTCSsid != null) && (mTCBssid != null)) {
			// remove from blacklist
			deleteFromBlacklist(mTCSsid, mTCBssid);
		}
		setTCNetwork(null,null,null,0);
	}
       
	@SuppressLint("CommitPrefEdits")
	private void updatePassiveModeReportTime(long t) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("next-aggregate-report", t);
		prefedit.commit();		
	}

	
	private void rebootEULANoticeAlarm() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		long alarmTime = prefs.getLong("next-eula-notification-time", -1L);
		if (alarmTime != -1L) {
			setEULANoticeAlarm(alarmTime);
		}
	}

	
	@SuppressLint("CommitPrefEdits")
	private void scheduleEULANoticeAlarm() {
		Integer eulaFrequency = mContext.getResources().getInteger(R.integer.ds_eula_notify_frequency);
		long alarmTime = System.currentTimeMillis() + (1000 * (null == eulaFrequency ? 30 : eulaFrequency));
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("next-eula-notification-time", alarmTime);
        prefedit.commit();
        setEULANoticeAlarm(alarmTime);
	}

	private void setEULANoticeAlarm(long alarmTime) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getEULANoticePendingIntent();
		am.set(AlarmManager.RTC, alarmTime, pi);
	}

	
	@SuppressLint("CommitPrefEdits")
    private void cancelEULANoticeAlarm() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("next-eula-notification-time", -1L);
        prefedit.commit();
        cancelEULANoticeAlarm(getEULANoticePendingIntent());
    }


	private void cancelEULANoticeAlarm(PendingIntent pi) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
        am.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}
    

    private PendingIntent getEULANoticePendingIntent() {
    	Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
    	
    	// must specify package to ensure delivery
        String packageName = getPackageName();
        doAlarm.setPackage(packageName);
        
        doAlarm.putExtra("displayed", false);
        return PendingIntent.getService(mContext, 0, doAlarm, PendingIntent.FLAG_UPDATE_CURRENT);    	
    }
    

    /**
     * setSchedulerAlarm() -- set the time for the next scheduler service alarm
     */
    
    public void setSchedulerAlarm() {
    	Hotspot.hotspotLog("HotspotService","setSchedulerAlarm() called");

    	long alarmPeriod = 1000 * mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60);
    	Hotspot.hotspotLog("HotspotService","setSchedulerAlarm() period = " + alarmPeriod);
    	if (alarmPeriod != -1) {
    		long alarmTime = System.currentTimeMillis() + alarmPeriod;

            PendingIntent pi = getAlarmPendingIntent();
            Hotspot.hotspotLog("HotspotService","Alarm Pending Intent: " + pi.toString());
    		
    		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    			long earliestTime = alarmTime;
    			long windowLength = 10000L; // alarm must be within 10 seconds of 'alarmPeriod' expiration  
    			am.setWindow(AlarmManager.RTC_WAKEUP, earliestTime, windowLength, pi);
    		} else {
    			am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    		}
    		Hotspot.hotspotLog("HotspotService",String.format("setSchedulerAlarm() scheduled for @ %s",new Date(alarmTime)));    		        		
    	} else {
    		Hotspot.hotspotLog("HotspotService","failed to obtain scheduler alarm period");
    	}   	    	
    }

    private PendingIntent getAlarmPendingIntent() {
    	Intent doAlarm = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");    	
    	
    	// must specify package to ensure delivery
        String packageName = getPackageName();
        doAlarm.setPackage(packageName);
        Hotspot.hotspotLog("HotspotService","Alarm Intent: " + doAlarm.toString());
    	
        return PendingIntent.getBroadcast(mContext, 0, doAlarm, PendingIntent.FLAG_UPDATE_CURRENT);    	
    }

    /**
     *  cancelSchedulerAlarm() -- cancel the scheduler service
     */
    
    private void cancelSchedulerAlarm() {
        PendingIntent pi = getAlarmPendingIntent();
        cancelSchedulerAlarm(pi);    
    }
    
    private void cancelSchedulerAlarm(PendingIntent pi) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Instead of cancelling, reschedule the alarm at Long.MAX_VALUE.
    	am.set(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, pi);
        Hotspot.hotspotLog("HotspotService","Canceled scheduler alarm (by pushing to Long.MAX_VALUE)");
    }
    
	public boolean isFirstScanProcessed() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getBoolean("first-scan-processed", false);
	}   
	
	@SuppressLint("CommitPrefEdits")
	public void setFirstScanProcessed(boolean done) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("first-scan-processed", done);
		prefedit.commit();
	}
		
	/**
	 * cpidChanged() -- check whether the stored cpid differs from EWFN_CPID; stores EWFN_CPID if none is stored
	 */
	
	@SuppressLint("CommitPrefEdits")
	private boolean cpidChanged() {
		
		boolean changed = false;
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		
		int oldCpid = prefs.getInt("cpid", -1);
		if (oldCpid == -1) {
			oldCpid = EWFN_CPID;
			
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putInt("cpid", EWFN_CPID);
			prefedit.commit();
		}

		if (oldCpid != EWFN_CPID) {
			changed = true;
		}

		return changed;
	}
		
	
	/**
	 * handleCpidChange() -- delete old credentials and external db after a cpid change
	 */
	@SuppressLint("CommitPrefEdits")
	private void handleCpidChange() {
		if (acquireProfileUpdateLock()) {
			
			try {
				SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
				int oldCpid = prefs.getInt("cpid", -1);
				if (oldCpid == -1)
					return;
				boolean delCredentialResult = mHotspot.hotspotCredentialDelete(oldCpid);
				if (delCredentialResult && mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
					Hotspot.hotspotLog("HotspotService", "handleCpidChange() EWFN CPID changed " + oldCpid + " -> " + EWFN_CPID);

					SharedPreferences.Editor prefedit = prefs.edit();
					prefedit.putInt("cpid", EWFN_CPID);
					prefedit.commit();

					HotspotDB.deleteExternalDb(mContext, true);
					Hotspot.hotspotLog("HotspotService", "handleCpidChange() Removed old external DB");
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", e.toString());
			} finally {
				mProfileUpdateRunning.set(false);
			}		
		} else {
			Hotspot.hotspotLog("HotspotService", "handleCpidChange() failed to acquire lock");
		}
	}
	
	
	public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean secure) {
		WifiConfiguration c = null;
		if (ssid != null) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
			if (nets != null) {
				String s = ssid.getString();
				for (WifiConfiguration net: nets) {
					if (((net != null) && (net.SSID != null) && (s.equals(HotspotUtil.hexSSID(net.SSID)))) && 
						(isSecureConfiguration(net) == secure))
						return net;
				}
			}
		}
		return c;
	}
	
	
	private WifiConfiguration getConfiguredNetwork(int id) {
		
		WifiConfiguration c = null;
		if (id >= 0) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
			if (nets == null) {
				return null;
			}
			for (WifiConfiguration net: nets) {
				if ((net != null) && (net.networkId == id))
					return net;
			}
		}
		return c;
	}
	
	private boolean isSecureConfigInRange() {
		boolean b = false;
		List<ScanEntry> results = getFilteredScanResults();
		if (results != null) {
			Iterator<ScanEntry> i = results.iterator();
			while (i.hasNext()) {
				ScanEntry se = i.next();
				if (CoreUtils.hasSecureCapabilities(se.capabilities)) {
					WifiConfiguration cfg = getConfiguredNetwork(se.ssid, true);
					if (cfg != null) {
						b = true;
						break;
					}
				}
			}
		}
		return b;
	}
	
	private boolean isConfigDisabled(String ssid, boolean secure) {
		boolean b = false;
		
		if (ssid != null) {
			WifiConfiguration cfg = getConfiguredNetwork(new SSID(ssid), secure);
			if (cfg != null) {
				b = cfg.status == WifiConfiguration.Status.DISABLED;
			}
		}
		return b;
	}
	
	public void schedulePeriodicQosTest() {
		schedulePeriodicQosTest(mCurrentSsid, mCurrentBssid);
	}
	
	public void schedulePeriodicQosTest(String ssid, String bssid) {
		try {
		int mode = mHotspotPolicy.getValueInteger("periodic-qos-mode");
		int interval = mHotspotPolicy.getValueInteger("qos-test-interval");
		
		mPeriodicLoginScheduler.stop();

		HotspotPeriodicQOSTask periodicQosTask = new HotspotPeriodicQOSTask();
		long scheduleTime = periodicQosTask.getNextScheduleTime();
		if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
			mHotspotScheduler.rescheduleItem(HotspotPeriodicQOSTask.TYPE, scheduleTime);
			Hotspot.hotspotLog("HotspotService", String.format("QoS Mode: %d; Interval: %d",mode, interval));
		} else {
			Hotspot.hotspotLog("HotspotService", "invalid schedule time for HotspotPeriodicQOSTask");
		}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicQosTest: " + e.toString());
		}
	}
	
	public void schedulePeriodicLogin() {
		
		Hotspot.hotspotLog("HotspotService","called schedulePeriodicLogin");
		
		long scheduleTime = 0;
		try {
			HotspotPeriodicLoginTask pt = new HotspotPeriodicLoginTask();
			scheduleTime = pt.getNextScheduleTime();
			if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
				HotspotScheduler.HotspotSchedulerItem item = pt.getSchedulerItem();
				mHotspotScheduler.rescheduleItem(item, scheduleTime);
			} else {
				Hotspot.hotspotLog("HotspotService", "invalidate schedule time for HotspotPeriodicLoginTask");
			}	
			
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicLoginTask: " + e.toString());
		}
	}
	
	public void cancelPeriodicLogin() {
		try {
			Hotspot.hotspotLog("HotspotService", "canceling periodic login");
			mHotspotScheduler.cancelScheduleItem(HotspotPeriodicLoginTask.TYPE);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in cancelPeriodicLogin: " + e.toString());
		}
	}
}
