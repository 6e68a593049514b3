package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class HotspotService extends Service {
	/** Context */
	private static Context mContext = null;

	static Map<String, Integer> IntentMap = new HashMap<String, Integer>();

	/** Intent Broadcast receiver set up when service goes active */
	private HotspotBroadcastReceiver mBroadcastReceiver;

	private DeferredJobService mLoginJobService;
	private DeferredJobService mSchedulerJobService;

	/** State information **/
	private Hotspot mHotspot = null;

	private boolean mServiceStopRequested = false;
	private boolean mServiceLooperRunning = true;
	private boolean mServiceReady = false;
	private boolean mDisconnectOccurred = false;
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	private HotspotStatistics mHotspotStatistics = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HysteresisHelper mWifiConnectivityOverride = null;
	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
	private HotspotQoE mHotspotQoE = null;
	public boolean mEulaNoticeDisplayed = false;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private Timer mConnectToTimer = null;
	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;
	private boolean mClearBlacklist = false;
	private boolean mProcessingFix = false;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;
	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	private int mTCScanStrikes = 0;
	private Thread mAutoSignupThread = null;
	private AtomicBoolean mSignupInProgress = new AtomicBoolean(false);
	private long mAliveCheckStart = 0L;
	public boolean mDoingPeriodicAliveCheck = false;
	private boolean mDoingPassiveModeReport = false;
	private boolean mEvalModeAvailable = false;
	private boolean stopFlag = false;
	private AtomicInteger mStartId = new AtomicInteger(0);
	private boolean mLoginRunning = false;
	private Timer mAliveCheckTimer = null;
	private Thread mAliveCheckThread = null;
	private Thread mReportThread = null;
	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter = null;
	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();
	private int numAPStateChangeReceived = 1;
	private HotspotPolicy mHotspotPolicy = null;
	private Geocoder mGeocoder = null;
	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;
	private HashMap<String, String> mAliveCheckHeaders = null;
	private HotspotNetworkCallback mNetworkCallback = null;
	private LowCostMode mLowCostMode = null;

	/**
	 * Device identification information.
	 */
	private Hotspot.DeviceIdentifiers mDeviceIdentifiers = new Hotspot.DeviceIdentifiers();

	/**
	 * Fair semaphore with one permit, acting as a FIFO mutex around aggregate reports.
	 */
	private Semaphore mAggregateReportLock = new Semaphore(1, true);
	/**
	 * Starts with zero permits, so an acquire blocks until something releases it.
	 */
	private Semaphore mServiceStopLock = new Semaphore(0, true);

	/** Forwards location updates to setFix(); a disabled provider clears the fix */
	private LocationListener mLocListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			HotspotService.this.setFix(l);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider clears the fix rather than keeping a stale location.
			HotspotService.this.setFix(null);
		}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	boolean mLoginSuccess = false;
	final Object vpnNetworkLock = new Object();
	final Object wifiNetworkLock = new Object();
	final Object cellularLock = new Object();
	SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);
	private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();
	private final Object UPDATE_LOCK = new Object();
	SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);

	public static void init(Context applicationContext) {
		VpnControllerPwf.vpnInit(applicationContext);
	}

	/**
	 * Broadcast a request for a device identifiers update.
	 *
	 * @param context
	 *            valid context
	 */
	private static void requestIdentifiersUpdate(Context context) {
		final Intent i = new Intent("com.ixvirio.hotspot.service.action.DEVICE_IDENTIFIERS_UPDATE");
		// Limiting the broadcast to this package keeps other apps from receiving it.
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

	/**
	 * Set local device identifiers to improve accuracy of HS reporting and
	 * signup capability. This should be called by the application using the
	 * HotspotService
	 *
	 * @param ctx
	 *            activity context
	 * @param identifiers
	 *            device identifiers to set
	 */
	@SuppressLint("CommitPrefEdits")
	public static void setIdentifiers(Context ctx,
			Hotspot.DeviceIdentifiers identifiers) {
		if (identifiers == null) {
			return;
		}

		// Deal with nulls
		if ((identifiers.imei != null)
				&& (identifiers.imei.equals("0") || identifiers.imei.length() == 0)) {
			identifiers.imei = null;
		}
		if ((identifiers.meid != null)
				&& (identifiers.meid.equals("0") || identifiers.meid.length() == 0)) {
			identifiers.meid = null;
		}

		// Move hex-prefixed or over-long IMEI values to the MEID field
		if (identifiers.imei != null) {
			// Empty or "0" values were nulled above, so substring(0, 1) always has a character to
			// read here. A value starting with A-F, e.g. "A1000009...", is taken as an MEID.
			if (identifiers.imei.substring(0, 1).matches("[A-Fa-f]")) {
				identifiers.meid = identifiers.imei;
				identifiers.imei = null;
			} else if (identifiers.imei.length() > 16) {
				identifiers.meid = identifiers.imei;
				identifiers.imei = null;
			}
		}

		// Catch case where an IMEI ends up in MEID field instead
		if (identifiers.meid != null
				&& !identifiers.meid.substring(0, 1).matches("[A-Fa-f]")
				&& identifiers.meid.length() <= 16) {
			identifiers.imei = identifiers.meid;
			identifiers.meid = null;
		}

		if (identifiers.iccid != null && identifiers.iccid.isEmpty()) {
			identifiers.iccid = null;
		}
		if (identifiers.wifiMac != null) {
			// Colons are stripped and letters lowercased, e.g. "AA:BB:CC:00:11:22" becomes
			// "aabbcc001122".
			identifiers.wifiMac = identifiers.wifiMac.replaceAll(":", "")
					.toLowerCase();
			if (identifiers.wifiMac.isEmpty()) {
				identifiers.wifiMac = null;
			}
		}
		if (identifiers.operatorName != null && identifiers.operatorName.isEmpty()) {
			identifiers.operatorName = null;
		}
		if (identifiers.phoneNumber != null && identifiers.phoneNumber.isEmpty()) {
			identifiers.phoneNumber = null;
		}
		if (identifiers.androidId != null && identifiers.androidId.isEmpty()) {
			identifiers.androidId = null;
		}
		if (identifiers.advertId != null && identifiers.advertId.isEmpty()) {
			identifiers.advertId = null;
		}

		// Default null value to false
		if (identifiers.limitTracking == null) {
			identifiers.limitTracking = false;
		}

		// For local storage (cache), write out new identifiers and trigger update
		final SharedPreferences sp = ctx.getSharedPreferences(
				"hotspotservice", 0);
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString("device-identifier-new", identifiers.toJson().toString());
		spe.commit();

		// The merged result is used only to decide whether to start the service; this method does
		// not store it.
		final Hotspot.DeviceIdentifiers merged = new Hotspot.DeviceIdentifiers();
		// The service is started only when the advert ID or tracking limit was added or changed.
		if (meldDeviceIdentifiers(getIdentifiers(ctx, true), identifiers, merged)) {
			Hotspot.hotspotLog("HotspotService", 4,
					"setIdentifiers - update finished.  Attempting to jumpstart service.");
			final Intent i = new Intent(
					"com.ixvirio.hotspot.HotspotService.DeviceIdentifiersUpdated");
			i.setPackage(ctx.getPackageName());
			ctx.startService(i);
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void setCurrentIdentifiers(Hotspot.DeviceIdentifiers identifiers) {
		final SharedPreferences sp = mContext.getSharedPreferences(
				"hotspotservice", 0);
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString("device-identifier", identifiers.toJson().toString());
		spe.commit();
	}

	/**
	 * Obtain the stored current and new device identifiers.
	 *
	 * @param context
	 *            activity context
	 * @return array of current and new device identifiers
	 */
	private static Hotspot.DeviceIdentifiers[] getIdentifiers(Context context) {
		// Index 0 holds the current identifiers, index 1 the new ones.
		return new Hotspot.DeviceIdentifiers[] {
				getIdentifiers(context, true), getIdentifiers(context, false) };
	}

	private static Hotspot.DeviceIdentifiers getIdentifiers(Context context,
			boolean current) {
		final SharedPreferences sp = context.getSharedPreferences(
				"hotspotservice", 0);

		String json = sp.getString(
				(current) ? "device-identifier" : "device-identifier-new", null);
		// A missing or unparsable entry yields an empty DeviceIdentifiers, never null, so callers
		// can read fields directly.
		if (json != null) {
			try {
				return new Hotspot.DeviceIdentifiers(new JSONObject(json));
			}
			catch (JSONException je) {
				Hotspot.hotspotLog("HotspotService",
						"Exception from JSON conversion: " + je.toString());
			}
		}

		return new Hotspot.DeviceIdentifiers();
	}

	/**
	 * Meld current device identifiers with newly provided ones, populating destination
	 * without mucking with current and new device identifers. Update the ad tracking
	 * identifier and ad tracking limit if either was previously not stored or if there
	 * was a change.
	 *
	 * @param currentIdentifiers
	 *            device identifiers from previous poll
	 * @param newIdentifiers
	 *            recently obtained device identifiers
	 * @param meldDst
	 *            the destination for melded identifiers
	 * @return true if details should be posted to server,<br>
	 *         false otherwise
	 */
	private static boolean meldDeviceIdentifiers(
			Hotspot.DeviceIdentifiers currentIdentifiers,
			Hotspot.DeviceIdentifiers newIdentifiers,
			Hotspot.DeviceIdentifiers meldDst) {
		boolean needPropertiesUpdate = false;

		// Hardware and operator values always come from the new identifiers;
		// androidId, advertId and limitTracking keep the current value when
		// the new one is null.
		meldDst.imei = newIdentifiers.imei;
		meldDst.meid = newIdentifiers.meid;
		meldDst.iccid = newIdentifiers.iccid;
		meldDst.wifiMac = newIdentifiers.wifiMac;
		meldDst.operatorName = newIdentifiers.operatorName;
		meldDst.phoneNumber = newIdentifiers.phoneNumber;
		// Case table for the advert ID and limitTracking. If current is set and new is null,
		// current is kept with no update. If current is set and differs, new is taken and an
		// update is flagged. If current is null and new is set, new is taken and an update is
		// flagged. If both are null or equal, current is kept. Example: current "x", new "y" gives
		// "y" and true; current "x", new null gives "x" and false.
		if (currentIdentifiers.androidId != null
				&& newIdentifiers.androidId == null) {
			meldDst.androidId = currentIdentifiers.androidId;
		} else {
			meldDst.androidId = newIdentifiers.androidId;
		}
		if (currentIdentifiers.advertId != null
				&& newIdentifiers.advertId == null) {
			meldDst.advertId = currentIdentifiers.advertId;
		} else if (currentIdentifiers.advertId != null
				&& !currentIdentifiers.advertId
						.equals(newIdentifiers.advertId)) {
			meldDst.advertId = newIdentifiers.advertId;
			needPropertiesUpdate = true;
		} else if (currentIdentifiers.advertId == null
				&& newIdentifiers.advertId != null) {
			meldDst.advertId = newIdentifiers.advertId;
			needPropertiesUpdate = true;
		} else {
			meldDst.advertId = currentIdentifiers.advertId;
		}

		if (currentIdentifiers.limitTracking != null
				&& newIdentifiers.limitTracking == null) {
			meldDst.limitTracking = currentIdentifiers.limitTracking;
		} else if (currentIdentifiers.limitTracking != null
				&& !currentIdentifiers.limitTracking
						.equals(newIdentifiers.limitTracking)) {
			meldDst.limitTracking = newIdentifiers.limitTracking;
			needPropertiesUpdate = true;
		} else if (currentIdentifiers.limitTracking == null
				&& newIdentifiers.limitTracking != null) {
			meldDst.limitTracking = newIdentifiers.limitTracking;
			needPropertiesUpdate = true;
		} else {
			meldDst.limitTracking = currentIdentifiers.limitTracking;
		}

		return needPropertiesUpdate;
	}

	/****************************************************************************
	 * Set the login Job Service *
	 ****************************************************************************/
	public void setLoginJobService(DeferredJobService js) {
		mLoginJobService = js;
	}

	/****************************************************************************
	 * Set the Scheduler Job Service *
	 ****************************************************************************/
	public void setSchedulerJobService(DeferredJobService js) {
		mSchedulerJobService = js;
	}

	/****************************************************************************
	 * Initialise an Intent map *
	 ****************************************************************************/
	private void initialiseIntentMap() {
		// The map is static and filled only once while empty; later instances reuse it. Login
		// codes are 0-11 and health-check codes are 100-102.
		if (IntentMap.size() == 0) {
			IntentMap.put("com.ixvirio.hotspot.LOGIN_STARTED", 0);
			IntentMap.put("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_STARTED",
					100);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_FAILED", 1);
			IntentMap.put("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_FAILED",
					101);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT", 2);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED",
					3);
			IntentMap.put("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_SUCCESSFUL",
					102);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT",
					11);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_SUCCESSFUL", 4);
			IntentMap.put("com.ixvirio.hotspot.LOGOUT_FAILED", 5);
			IntentMap.put("com.ixvirio.hotspot.LOGOUT_STARTED", 6);
			IntentMap.put("com.ixvirio.hotspot.LOGOUT_COMPLETED", 7);
			IntentMap.put("com.ixvirio.hotspot.ALIVE", 8);
			IntentMap.put("com.ixvirio.hotspot.NOT_ALIVE", 9);
			IntentMap.put("com.ixvirio.hotspot.ALIVE_STARTED", 10);
		}
	}

	/****************************************************************************
	 * Stop the service call *
	 ****************************************************************************/
	private boolean stopService(int stopId) {
		// The stop request is recorded even when the id does not match the latest start.
		mServiceStopRequested = true;

		// Note: if this isn't from the last invocation of onStart(), then
		// the call will fail, in which case we need to wait for the next call
		// to come.
		if (stopId != mStartId.get()) {
			return false;
		}

		Hotspot.hotspotLog("HotspotService", 4,
				"stopService: trying to stop service now (id=" + stopId + ")");
		if (stopSelfResult(stopId)) {
			Hotspot.hotspotLog("HotspotService", 4,
					"stopService - Successfully invoked stopSelfResult("
							+ stopId + ")");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The idea behind this routine is to act as a large message queue wait
	 * queue.
	 */
	private void serviceMessageLooper() {

		// Various things use messaging handled by this looper.  Rather than
		// have a thread for each set, create one for the lot.
		if (!completeStartup()) {
			Hotspot.hotspotLog("HotspotService", 5,
					"Startup not complete.  Set service not ready.");
			mServiceReady = false;
		} else {
			// Ensure auto signups kick in immediately
			checkAutoSignup();
		}

		do {
			try {
				// Message codes: 0 is a start intent, 1 is a broadcast, 2 is stop (logged only),
				// and anything else is logged as unknown.
				final HotspotMQueue.HotspotMQueueMsg msg = mMq.dequeue(-1L);
				Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: msg=" + msg);
				if (msg == null) {
					// Should never occur
					Hotspot.hotspotLog("HotspotService",
							"serviceMessageLooper: empty message?");
					// In a do-while loop, continue still checks mServiceLooperRunning.
					continue;
				}
				if (msg.what == 0) {
					// Start message
					mServiceStopRequested = false;
					final Intent i = (Intent) msg.obj;

					// After an identifiers update, retry the startup before
					// handling the intent; skip the intent if it still fails.
					if (i.getAction().equals(
							"com.ixvirio.hotspot.HotspotService.DeviceIdentifiersUpdated")) {
						Hotspot.hotspotLog("HotspotService", 4,
								"serviceMessageLooper - retrying completeStartup.");
						if (!completeStartup()) {
							mServiceReady = false;
							decrementOutstandingThreads("ON_START_MSG (stopping service)");
							continue;
						}
						mServiceReady = true;
					}

					onHandleIntent(i, msg.arg1);
					decrementOutstandingThreads("ON_START_MSG");
				} else if (msg.what == 1) {
					// Broadcast receive message
					mBroadcastReceiver.handleIntent(mContext, (Intent) msg.obj);
					decrementOutstandingThreads("ON_RECEIVE_MSG");
				} else if (msg.what == 2) {
					// Stop message
					Hotspot.hotspotLog("HotspotService", "ServiceHandler: stopping");
				} else {
					Hotspot.hotspotLog("HotspotService",
							"ServiceHandler: unknown messsage type: "
									+ msg.what);
				}

			} catch (Throwable t) {
				Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: "
						+ t.toString());
			}

			// Loop until mServiceLooperRunning is cleared
		} while (mServiceLooperRunning);
	}

	/**
	 * @brief Add user credentials for hotspot use
	 * @param id
	 * @param username
	 * @param password
	 */
	public boolean serviceCredentialAdd(int id, String username, String password) {
		return mHotspot.hotspotCredentialAdd(id, username, password);
	}

	/**
	 * @brief Delete user credentials from hotspot use
	 * @param id
	 */
	public boolean serviceCredentialDelete(int id) {
		// The credential-delete handling runs whether or not the delete succeeded, and the
		// delete's own result is returned.
		boolean ret = mHotspot.hotspotCredentialDelete(id);
		handleCredentialDelete(id);
		return ret;
	}

	/**
	 * @brief Return list of credentials to the caller
	 */
	public List<Map<String, Object>> serviceCredentialList() {
		DSServerRequest serverRequest = new DSServerRequest();
		return serverRequest.credentialList();
	}
}
