package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class HotspotService extends Service {

	private Hotspot mHotspot = null;
	private HotspotScheduler mHotspotScheduler = null;
	private HotspotRadioControl mHotspotRadioControl = null;
	private Handler mHandler = null;
	private static HotspotService mServiceContext = null;
	private static Context mContext = null;
	private boolean mServiceStopRequested = false;
	private boolean mServiceLooperRunning = true;
	public boolean mDoQoSCheckAtLoginComplete = false;
	private LocationManager mLm = null;
	private HotspotStatistics mHotspotStatistics = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
	private HotspotQoE mHotspotQoE = null;
	private boolean mEvalModeAvailable = false;

	private boolean stopFlag = false;

	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter = null;
	private HotspotPolicy mHotspotPolicy = null;
	private HotspotBroadcastReceiver mBroadcastReceiver;
	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;
	private HotspotSessionReporter mSessionReporter;
	private LowCostMode mLowCostMode = null;

	// Released by the message queue thread when it halts.
	private Semaphore mServiceStopLock = new Semaphore(0, true);

	private Alarm mUsageSummaryDailyUpdateAlarm;
	private Alarm mUsageSummaryWeeklyUpdateAlarm;
	private Alarm mUsageSummaryMonthlyUpdateAlarm;

	/**
	 * Service object we return to API binders.
	 */

	@Override
	public IBinder onBind(Intent intent) {

		Hotspot.hotspotLog("HotspotService", "onBind");
		// This is balanced by decrementOutstandingThreads in onUnbind.
		incrementOutstandingThreads("onBind");

		// A new stub is built for each onBind. Every call that needs the core returns -1, false or
		// null while mHotspot is null.
		IHotspotService.Stub service = new IHotspotService.Stub() {

			public boolean isReady() {
				if (mHotspot == null) {
					return false;
				} else {
					return true;
				}
			}

			public String uuid() {
				if (mHotspot != null) {
					return mHotspot.hotspotUuid();
				}
				return null;
			}

			public String version() {
				return Hotspot.hotspotVersion();
			}

			public boolean canLogout() {
				return mHotspot != null ? mHotspot.hotspotCanLogout() : false;
			}

			public void login() {
				Hotspot.hotspotLog("HotspotService", "api login");
				HotspotService.this.setHotspotLogin("Login API");
			}

			public void testNetwork() {
				HotspotService.this.setTestNetwork();
			}

			public void logout() {
				HotspotService.this.setHotspotLogout();
			}

			public int accountExists(String username, String password) {
				return mHotspot != null ? mHotspot.hotspotAccountExists(username, password) : -1;
			}

			public boolean accountAddDevice() {
				return mHotspot != null ? mHotspot.hotspotAccountAddDevice() : false;
			}

			public int accountCreate(String username, String password, boolean eula) {
				return mHotspot != null ? mHotspot.hotspotAccountCreate(username, password, eula) : -1;
			}

			public int accountEdit(int account_flags) {
				return mHotspot != null ? mHotspot.hotspotAccountEdit(account_flags) : -1;
			}

			public boolean credentialAdd(int provider, String username, String password) {
				return mHotspot != null ? serviceCredentialAdd(provider, username, password) : false;
			}

			public boolean credentialDelete(int id) {
				return mHotspot != null ? serviceCredentialDelete(id) : false;
			}

			public boolean credentialEdit(int id, String username, String password) {
				return mHotspot != null ? mHotspot.hotspotCredentialEdit(id, username, password) : false;
			}

			public List<HashMap<String, Object>> locationSearch(String query, double latitude, double longitude,
					double minLatitude, double minLongitude, double maxLatitude, double maxLongitude, int score_floor,
					int results_max, int page, boolean details, int screen_width, int screen_height, int cluster_dist) {

				// This is unsupported and always returns null, so callers must handle null.
				Hotspot.hotspotLog("HotspotService", "locationSearch called (unsupported)");

				return null;
			}

			public HashMap<String, Object> metaData(String bssid, int options) {
				Hotspot.hotspotLog("HotspotService", "metaData called (unsupported)");

				return null;
			}

			public float metaDataUpload(String bssid, int options, String market_text, String market_telephone,
					int rating, List<String> tags, String log_message, String reason, String contact, int sync) {
				// This is unsupported and always returns 0.0.
				Hotspot.hotspotLog("HotspotService", "metaDataUpload called (unsupported)");

				return (float) 0.0;
			}

			public String hotspotMessage() {
				return mHotspot != null ? mHotspot.hotspotHotspotMessage() : null;
			}

			public boolean getEasyWiFiNetworkEnabled() {
				return Hotspot.hotspotEasywifiNetworkIsEnabled(HotspotService.this);
			}

			public boolean setEasyWiFiNetworkEnabled(boolean on_state, boolean account_destruction_complete) {
				boolean result = false;
				if (mHotspot != null) {
					// Enabling returns the core's own result. Disabling reports true whenever the
					// core exists.
					if (on_state) {
						result = mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID,
								account_destruction_complete);
					} else {
						mHotspot.hotspotEasywifiNetworkDisable();
						result = true;
					}
				}
				return result;
			}

			/**
			 * @return If Hotspot Device radio control is enabled
			 */
			public boolean isRadioControlEnabled() {
				return mHotspotRadioControl != null ? mHotspotRadioControl.isRadioControlOn() : false;
			}

			/**
			 * Turns radio control on or off.
			 */
			public void setRadioControlEnabled(boolean on) {
				if (mHotspotRadioControl != null) {
					mHotspotRadioControl.turnRadioControl(on);
				}
			}

			public boolean getCommunityMessageEnabled() {
				return mHotspot != null ? mHotspot.hotspotCommunityMessageIsEnabled() : false;
			}

			public boolean setCommunityMessageEnabled(boolean on_state) {
				boolean result = false;
				if (mHotspot != null) {
					if (on_state) {
						// The account flag (1 for on, 0 for off) is edited first, and the message
						// is toggled only if that edit returns 0. True needs both steps to
						// succeed. A toggle that fails after a good edit leaves the account flag
						// changed.
						if (mHotspot.hotspotAccountEdit(1) == 0) {
							if (mHotspot.hotspotCommunityMessageEnable()) {
								result = true;
							}
						}
					} else {
						if (mHotspot.hotspotAccountEdit(0) == 0) {
							if (mHotspot.hotspotCommunityMessageDisable()) {
								result = true;
							}
						}
					}
				}
				return result;
			}

			public boolean registrationIsComplete() {
				return (getRegState() == 150);
			}

			public boolean mapIsBroken() {
				return mHotspot != null ? mHotspot.hotspotMapIsBroken() : false;
			}

			public List<Map<String, Object>> history() {
				Hotspot.hotspotLog("HotspotService", "history called (unsupported)");

				return null;
			}

			public List<Map<String, Object>> credentialList() {
				return mHotspot != null ? serviceCredentialList() : null;
			}

			public List<Map<String, Object>> providerList(String threeG) {

				if (mHotspot != null) {
					DSServerRequest sr = new DSServerRequest();
					return sr.providerList(threeG);
				}

				return null;
			}

			public void hideServiceNotification() {
				if (mHotspot != null) {
					HotspotNotificationManager.getInstance().hideNotification(false);
				}
			}

			public void showServiceNotification() {
				if (mHotspot != null) {
					HotspotNotificationManager.getInstance().showNotification();
				}
			}

			public void postServiceNotification(String text, int icon, int flags) {
				if (mHotspot != null) {
					HotspotNotificationManager.getInstance().postNotification(text, icon, flags);
				}
			}

			public void setLocationFix(Location l) {
				HotspotService.this.setFix(l);
			}

			public void clearLocationFix() {
				// Passing null to setFix clears the fix.
				HotspotService.this.setFix(null);
			}

			public boolean isBlacklisted(String ssid_string, String bssid) {
				boolean result = false;
				if (mHotspot != null) {
					ScanList sl = getScanList();
					result = sl.isBlacklisted(new SSID(ssid_string), bssid);
				}
				return result;
			}

			public void setRegistration(int state) {
				if (mHotspot != null) {
					mHotspot.hotspotSetRegistration(HotspotService.this, state);
				}
			}

			public void register(int mode) {
				if (mHotspot != null) {
					// Registration runs only when startSignup returns true.
					if (startSignup()) {
						doHotspotRegister(mode);
					}
				}
			}

			public void connectTo(String ssid_string, String bssid, boolean bypassBlacklist) {
				if (mHotspot != null) {
					// The manual-connect flag is set before the connect starts.
					HotspotService.this.setManualConnect(true);
					doConnectTo(ssid_string, bssid, bypassBlacklist);
				}
			}

			public void disableNetwork(String ssid_string, String bssid) {
				if (mHotspot != null) {
					doDisableNetwork(ssid_string, bssid);
				}
			}

			public String getTC(String ssid_string, String bssid) {
				return mHotspot != null ? _getTC(ssid_string, bssid) : null;
			}

			public boolean acceptTC(String ssid_string, String bssid) {
				return mHotspot != null ? _acceptTC(ssid_string, bssid) : false;
			}

			public boolean isInProfileDB(String ssidString, String bssid) {
				boolean isWispr = false;
				if (mHotspot != null) {
					ScanList sl = getScanList();
					SSID ssid = new SSID(ssidString, bssid);

					if (ssid.isValid()) {
						try {
							// An invalid SSID or unknown security yields false rather than an
							// exception.
							isWispr = isInProfileDb(ssid, sl.entry(ssid).isSecure());
						} catch (SecurityUnknownException e) {
							Hotspot.hotspotLog("HotspotService", "Unable to determine security for " + ssidString);
						}
					}
				}
				return isWispr;
			}

			public void emptyPreferredList(int maxEntries, boolean includingCurrentNetwork) {
        HotspotService.this.trimPreferredList(maxEntries, includingCurrentNetwork);
			}

		};

		return service;
	}

	public boolean onUnbind(Intent intent) {
		if (mHotspot == null) {
			Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");

		}
		checkServiceThread();
		decrementOutstandingThreads("onUnbind");
		// Returning false means the system will not call onRebind for later binds.
		return false;
	}
	
	public ScanList getScanList() {
	  // A fresh ScanList is returned on every call.
	  return new ScanList();
	}

	private int EWFN_CPID;

	private boolean initializeDeviceId(int deviceIdMode, Hotspot.DeviceIdentifiers ids) {
		boolean changed = false;

		// This is the same preferences file that setSimLockCarrierCodes writes.
		SharedPreferences sp = this.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		String deviceId = sp.getString("device-id", null);

		switch (deviceIdMode) {
			case 2:
				// Use the advertising ID
				Hotspot.hotspotLog("HotspotService", "(ADVERT) Using ad ID as device ID");
				// The ad ID is used even when a saved ID exists, so a new ad ID is reported as a
				// change.
				ids.deviceId = ids.advertId;
				break;
			case 3:
				// Random device-id. Generate one if we haven't already done so
				if (deviceId == null) {
					Hotspot.hotspotLog("HotspotService", "(RANDOM) Using random UUID as device ID");
					ids.deviceId = UUID.randomUUID().toString();
				} else {
					Hotspot.hotspotLog("HotspotService", "(RANDOM) Using saved device ID as device ID");
					ids.deviceId = deviceId;
				}
				break;
			case 999:
				// Use Android provided ID
				if (deviceId == null) {
					Hotspot.hotspotLog("HotspotService", "(NEVER) Using AnroidID as device ID");
					ids.deviceId = ids.androidId;
				} else {
					Hotspot.hotspotLog("HotspotService", "(NEVER) Using saved device ID as device ID");
					ids.deviceId = deviceId;
				}
				break;
			default:
				// Prefer device id based on imei
				if (deviceId == null) {
					if (ids.imei != null) {
						Hotspot.hotspotLog("HotspotService", "(default) Using IMEI as device ID");
						ids.deviceId = ids.imei;
					} else if (ids.meid != null) {
						Hotspot.hotspotLog("HotspotService", "(default) Using MEID as device ID");
						ids.deviceId = ids.meid;
					} else if (ids.wifiMac != null) {
						Hotspot.hotspotLog("HotspotService", "(default) Using WiFi MAC as device ID");
						ids.deviceId = ids.wifiMac;
					}
				} else {
					Hotspot.hotspotLog("HotspotService", "(default) Using saved device ID as device ID");
					ids.deviceId = deviceId;
				}
				break;
		}

		// Only a non-null ID that differs from the saved one counts as a change. In the default
		// mode with no IMEI, MEID or MAC, ids.deviceId is left as passed in and false is returned.
		// This method reads the saved ID but never writes it back.
		if (ids.deviceId != null) {
			if (!ids.deviceId.equals(deviceId)) {
				changed = true;
			}
		}

		return changed;
	}

	private void setSimLockCarrierCodes() {
		// Sim lock
		String codes = mHotspotPolicy.getValueString("sim-lock-carrier-codes");
		// A missing policy value leaves any previously stored codes untouched. commit writes
		// synchronously.
		if (codes != null) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor se = sp.edit();
			se.putString("sim-lock-carrier-codes", codes);
			se.commit();
		}
	}

	private Hotspot.CoreConfiguration initializeCoreConfig() {
		// Set up out core configuration parameters.
		Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();
		// Upload mode defaults to 0 when the policy lacks it. maxGreyShade has no default here.
		config.logUploadMode = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
    config.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
    return config;
	}

	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();

		initLog(mContext);

		Hotspot.hotspotLog("HotspotService", 4, "onCreate - start, " + mContext);

		mServiceStopRequested = false;

		stopFlag = false;
		mDoQoSCheckAtLoginComplete = false;

		mEvalModeAvailable = isEvalModeSupported();

		// If this fails, nothing below is created. Policy, reporters, scheduler and the looper
		// stay null, and only stopFlag records the failure.
		if (!selectWiFiManager()) {
			Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
			stopFlag = true;
			stopSelf();
		} else {
			// This is set only on the success path, unlike mContext, which initLog needs before
			// the check.
			mServiceContext = this;

			setHotspotServiceCreationTime((new Date()).getTime());
			setHotspotServiceAccumulatedWaitTime(0);

			mHotspotPolicy = new HotspotPolicy(this);
			mAnalyticsReporter = new AnalyticsReporter(this);
			mLowCostMode = new LowCostMode(mHotspotPolicy);

			mHotspotRadioControl = new HotspotRadioControl();
			mSessionReporter = new HotspotSessionReporter(this, isSignupComplete(this), mAnalyticsReporter);
			mHotspotScheduler = new HotspotScheduler();

			EWFN_CPID = mHotspotPolicy.getValueInteger("ewfn-cpid");

			TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
			TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));

			ApplicationInfo ai = mContext.getApplicationInfo();
			if (ai != null) {
				// FLAG_SYSTEM is bit 0, so comparing the masked flags with 1 is the same as
				// testing them for nonzero.
				if ((ai.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 1) {
					// installed as a system app
					HotspotRadioControl.disableWifiWatchdog(mContext);
				}
			}

			restoreStateOnCreate();

			mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

			// The policy RSSI limits are applied only while both bounds read 1. Any other stored
			// range is kept.
			if (mHotspotRadioControl.getRssiMin() == 1 && mHotspotRadioControl.getRssiMax() == 1) {
				mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"),
					mHotspotPolicy.getValueInteger("rssi-limit-max"));
			}

			mLm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			mBroadcastReceiver = new HotspotBroadcastReceiver();
			mBroadcastReceiver.register();

			mMq = new HotspotMQueue();

			boolean cvnDisabled = cvnDisabled();
			if (!cvnDisabled) {
				Hotspot.hotspotLog("HotspotService", "CVN enabled");
			} else {
				Hotspot.hotspotLog("HotspotService", "CVN disabled");
			}

			Hotspot.hotspotLog("HotspotService", 4, mHotspotPolicy.dumpDefaultClientPolicy());
			Hotspot.hotspotLog("HotspotService", 4, mHotspotPolicy.toString());

			// Initialize, if necessary, the VPN controller.
			initVPNController();

			handleDefaultStartupValues();

			// GPS use is controlled by policy
			if (mHotspotPolicy.getValueBoolean("connection-history-location-use-gps")) {
				Hotspot.hotspotLog("HotspotService", "GPS available for use");
			} else {
				Hotspot.hotspotLog("HotspotService", "GPS NOT available for use");
			}

			mHandler = new Handler();

			mHotspotStatistics = new HotspotStatistics();

			mHotspotQoE = new HotspotQoE();

			// Start reading the wifi quality override policy
			mWifiQoEOverride = new HotspotQoE.WifiQoEOverride();
			// Each override loads its policy values before it is added, so the policy never
			// consults an unloaded override.
			mWifiQoEOverride.updatePolicy();
			mHotspotPolicy.addOverride(mWifiQoEOverride);

			mIntelligentNetworkManager = new IntelligentNetworkManager(this);
			mIntelligentNetworkManager.updatePolicy();
			mHotspotPolicy.addOverride(mIntelligentNetworkManager);

			// Set up the scheduler alarm, scheduling from now.
			mHotspotScheduler.setPreviousSchedulerRunTime();
			setSchedulerAlarm();
			mHotspotScheduler.setNextSchedulerRunTime();

			// This can be run synchronously.
			bootStrapSchedulerTasks();

			// Initialize Blackhole singleton
			Blackhole.getInstance().init(mContext, mHotspotPolicy);

			// Usage Summary schedulers
			mUsageSummaryDailyUpdateAlarm = new Alarm(this, "usageSummary.Day");
			mUsageSummaryWeeklyUpdateAlarm = new Alarm(this, "usageSummary.Week");
			mUsageSummaryMonthlyUpdateAlarm = new Alarm(this, "usageSummary.Month");

			// ready to init the Usage Summary & schedule alarms
			initUsageSummary();

			// The looper thread is started last, after every field above has been assigned.
			mMessageQueueThread = new Thread(new Runnable() {
				public void run() {
					try {
						mServiceLooperRunning = true;
						serviceMessageLooper();
					} catch (Throwable t) {
						Hotspot.hotspotLog("HotspotService", "Throwable in message looper: " + t.toString());
						Hotspot.hotspotLogStackTrace("HotspotService", t);
					} finally {
						mMessageQueueThread = null;
						mServiceLooperRunning = false;
						// Released in finally so that a thread waiting on mServiceStopLock wakes
						// even when the looper ends by a Throwable. The fair semaphore starts at
						// 0, so each halt frees exactly one waiter.
						mServiceStopLock.release();
						Hotspot.hotspotLog("HotspotService", 4, "Message queue thread is halting.");
					}
				}
			});

			mMessageQueueThread.start();

			Hotspot.hotspotLog("HotspotService", 4, "onCreate - end");
		}
	}

	// Schedules the Usage Summary alarms
	public void initUsageSummary() {

		Hotspot.hotspotLog("HotspotService", "Initializing usage summary alarms");

		scheduleDailyAlarm();
		scheduleWeeklyAlarm();
		scheduleMonthlyAlarm();

	}

	private void scheduleDailyAlarm() {
		if (UsageSummary.getDailyEnabled(this)) {
			// The daily counters are reset before arming, so each call starts a fresh 86400 s
			// period. The alarm is one-shot and fires once.
			mSessionReporter.resetUsageSummaryDaily();

			long t = 86400; // 1 day in seconds
			mUsageSummaryDailyUpdateAlarm.oneshotAlarm(t);
			Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Done");
		} else {
			Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Daily Usage notifications not enabled");
		}
	}

	private void scheduleWeeklyAlarm() {
		if (UsageSummary.getWeeklyEnabled(this)) {
			mSessionReporter.resetUsageSummaryWeekly();

			// 86400 * 7 = 604,800 s, one week.
			long t = 86400 * 7;
			mUsageSummaryWeeklyUpdateAlarm.oneshotAlarm(t);
			Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Done");
		} else {
			Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Weekly Usage notifications not enabled");
		}
	}

	private void scheduleMonthlyAlarm() {
		if (UsageSummary.getMonthlyEnabled(this)) {
			mSessionReporter.resetUsageSummaryMonthly();

			// This is a fixed 28 days, 86400 * 28 = 2,419,200 s, not a calendar month. The product
			// fits in an int.
			long t = 86400 * 28;
			mUsageSummaryMonthlyUpdateAlarm.oneshotAlarm(t);
			Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Done");
		} else {
			Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Monthly Usage notifications not enabled");
		}
	}
}
