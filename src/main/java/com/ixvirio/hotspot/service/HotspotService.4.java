package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android service that builds the core Hotspot object in completeStartup and passes start intents
 * to its message queue for processing.
 */
public class HotspotService extends Service {

    static private Context mContext = null;
    static private HotspotService mServiceContext = null;

    // VPN state change details.
    static private AtomicBoolean mVpnStateChange = new AtomicBoolean(false);
    private Network mVpnStateChangeNet;
    private NetworkInfo mVpnStateChangeInfo;
    private Boolean mVpnStateChangeFlag;

    private HotspotBroadcastReceiver mBroadcastReceiver;

    private Thread mServiceThread = null;
    private Hotspot mHotspot = null;
    private HotspotSessionReporter mSessionReporter;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    private boolean mServiceThreadRunning = true;
    private boolean mServiceReady = false;

    private WiFiManager mWm = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;

    public boolean mEulaNoticeDisplayed = false;

    private HotspotConnectivityStateStore mConnStore = null;

    private HotspotOftSeenStore mOftSeenStore = null;

    // When set, start requests are ignored.
    private boolean stopFlag = false;
    /**
     * Holds the id of the most recent onStart call.
     */
    private AtomicInteger mStartId = new AtomicInteger(0);

    private HotspotAnalytics mAnalytics = null;

    private HotspotPolicy mHotspotPolicy = null;

    private Geocoder mGeocoder = null;

    /**
     * onStart enqueues on this without a null check, so it must exist before the first start
     * request.
     */
    HotspotMQueue mMq = null;

    private LowCostMode mLowCostMode = null;

    private Hotspot.DeviceIdentifiers mDeviceIdentifiers = new Hotspot.DeviceIdentifiers();

    // Signaled when the message queue looper thread terminates.
    private Semaphore mServiceStopLock = new Semaphore(0, true);

    /**
     * The suppression covers the synchronous commit calls in this method, whose boolean results
     * are not checked.
     */
    @SuppressLint("CommitPrefEdits")
    private boolean completeStartup() {
        boolean   result = true;
        int       regState;
        boolean   passiveMode;

        Hotspot.hotspotLog("HotspotService", Log.INFO, "completeStartup - start");

        // Allocate and initialize the database and core object.
        if (mHotspot != null) {
            // A repeat call only marks the service ready and reuses the existing core, so the
            // setup below runs once per Hotspot object.
            Hotspot.hotspotLog("HotspotService", Log.INFO, "completeStartup - end (already have a Hotspot object)");
            mServiceReady = true;
        }
        else {
            passiveMode = passiveMode();

            regState = getRegState();

            try {
                String domain   = mContext.getString(R.string.ds_devapi_endpoint);
                String wsapi    = mContext.getString(R.string.ds_webapi_endpoint);
                String dns      = mContext.getString(R.string.ds_dns_domain);
                String cur      = mContext.getString(R.string.ds_curation_domain);
                String profile  = mContext.getString(R.string.ds_profile_endpoint);
                String map      = mContext.getString(R.string.ds_mapapi_endpoint);
                String echo     = mContext.getString(R.string.ds_echo_endpoint);
                String luid     = mContext.getString(R.string.ds_license);

                // Only the first four endpoints go into the server list, for example
                // "https|a|b|c|d". Profile, map and echo are only logged.
                String servers = "https|" + domain
                                 + "|" + wsapi
                                 + "|" + dns
                                 + "|" + cur;

                // This RuntimeException is not an IllegalStateException, so the catch below does
                // not handle it. It propagates out of completeStartup with mServiceReady still
                // false.
                if (luid == null || luid.isEmpty() || domain == null || domain.isEmpty()) {
                    throw new RuntimeException("license or server domain absent. Have you placed the config file in assets/config?");
                }

                // Ask the DeviceId module to fill in the latest device id values.
                requestIdentifiersUpdate(mContext);

                // Meld the current and new identifiers.
                Hotspot.DeviceIdentifiers ids[] = getIdentifiers(this);
                Hotspot.DeviceIdentifiers meldedIds = new Hotspot.DeviceIdentifiers();
                // The melded identifiers are used whether or not this returns true. A true result
                // also marks the device properties for update and stores the melded set as
                // current.
                if (meldDeviceIdentifiers(ids[0], ids[1], meldedIds)) {
                    setDevicePropertiesNeedUpdate(mContext, true);
                    setCurrentIdentifiers(meldedIds);
                }
                mDeviceIdentifiers = meldedIds;

                Hotspot.hotspotLog("HotspotService", Log.INFO, mDeviceIdentifiers.toString());

                if (initializeDeviceId(getEncryptOption(), mDeviceIdentifiers)) {
                    // The device id has changed. Need to re-register.
                    Hotspot.hotspotLog("HotspotService", "Device ID has changed; need to re-register");
                    registrationStateChanged("unknown", false);
                }

                Hotspot.CoreConfiguration config = initializeCoreConfig();
                mHotspot = new Hotspot(mContext, luid, mDeviceIdentifiers, config, servers, passiveMode);

                // Save the device id in the service preferences.
                SharedPreferences sharedPref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString("device-id", mDeviceIdentifiers.deviceId);
                edit.commit();

                setSimLockCarrierCodes();

                // Log the server addresses
                String msg = String.format("Configured Servers:\n\nDomain: %s\nWSAPI: %s\nDNS: %s\nCuration: %s\nProfile: %s\nMap: %s\nEcho: %s\n",
                                           domain, wsapi, dns, cur, profile, map, echo);
                Hotspot.hotspotLog("HotspotService", msg);
            }
            catch (IllegalStateException e) {
                Hotspot.hotspotLog("HotspotService", "completeStartup - couldn't create Hotspot object.");
                // Returning false leaves mHotspot null and mServiceReady false, so a later call
                // retries the whole construction. Radio, history and store setup after this point
                // are skipped.
                mHotspot = null;

                return(false);
            }

            setPassiveMode(passiveMode);

            if (passiveMode) {
                Hotspot.hotspotLog("HotspotService", "Passive mode");
                // mHotspotRadioControl, mHotspotPolicy and mContext are dereferenced without null
                // checks, so they must be set before completeStartup runs. mWm is the only one
                // checked.
                mHotspotRadioControl.turnRadioControl(false);
            }

            // When history is enabled but location permission is missing, or history is disabled,
            // any existing history is disabled and its database removed. With no object, the
            // static method removes the database.
            if ((mHotspotRadioControl.isRadioControlLocationHistoryEnabled() == true) && haveLocationPermission()) {

                Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
                // The same policy value is passed for both capacity arguments.
                mHotspotConnectionHistory = new HotspotConnectionHistory(mHotspotPolicy.getValueInteger("connection-history-capacity"), mHotspotPolicy.getValueInteger("connection-history-capacity"), false, false, Hotspot.deviceId());
                if (cvnDisabled()) {
                    handleConnectionHistoryConnectionStateChange(null);
                }
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();

            } else if (mHotspotConnectionHistory != null) {
                mHotspotConnectionHistory.setDisabled(true);
                mHotspotConnectionHistory.removeDatabase();
            } else {
                HotspotConnectionHistory.removeDatabase(mServiceContext);
            }

            // Pick up saved values as needed.
            SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

            // Open the network connectivity state store.
            mConnStore = new HotspotConnectivityStateStore(mContext);
            // A failed open leaves mConnStore null, so every user must check for null.
            if (mConnStore.dbOpen() == false) {
                mConnStore = null;
            }

            // Get the oft-seen store from HND.
            mOftSeenStore = HND.getInstance().getStore();

            // The displayed flag is reset and persisted only when the notification is clearable
            // and a EULA notice is still needed.
            if (mContext.getResources().getBoolean(R.bool.ds_eula_notification_clearable)) {
                if (HotspotNotificationManager.getInstance().eulaNotifyNeeded()) {
                    mEulaNoticeDisplayed = false;
                    SharedPreferences.Editor spe = pref.edit();
                    spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
                    spe.commit();
                }
            }

            mGeocoder = new Geocoder(mContext);

            // Schedule the first scan if WiFi is enabled and autoconnect is enabled and we're not connected.
            boolean         wifiConnected  = CoreUtils.isWifiConnected(mContext, null);
            boolean         autoConnect    = autoConnectEnabled();

            // A scan is scheduled only when WiFi is on, not connected and autoconnect is enabled.
            // When already connected, the scan state is initialised instead.
            if (mWm != null && mWm.isWifiEnabled() && !wifiConnected && autoConnect) {
                Hotspot.hotspotLog("HotspotService", "onCreate scheduling scanning");
                scheduleScanTask(true);
            }
            else {
                if (wifiConnected) {
                    initWifiScan();
                }
                Hotspot.hotspotLog("HotspotService", String.format("onCreate not scheduling scanning (wifi %s, autoconnect %s)",
                                                      wifiConnected ? "connected" : "disconnected",
                                                      autoConnect ? "enabled" : "disabled"));
            }

            setDnsServers();

            if (getDevicePropertiesNeedUpdate(mContext)) {
                // regState was read before registrationStateChanged could run on a device id
                // change, so this switch sees the earlier value. Only 150 sends an update. 151
                // keeps the flag for later, and any other value clears the flag without sending.
                switch (regState) {

                  case 150:
                      if (startSignup()) {
                          mHotspot.updateDeviceProperties();
                          incrementOutstandingThreads("Hotspot Register (Update)");
                      }
                      else {
                          Hotspot.hotspotLog("HotspotService", "Unable to start signup session; one already in progress?");
                      }
                      break;

                  case 151:
                      // Leave the device properties update flag set.
                      break;

                  default:
                      setDevicePropertiesNeedUpdate(mContext, false);
                      break;
                }
            }

            mServiceReady = true;

            Hotspot.hotspotLog("HotspotService", Log.INFO, "completeStartup - end");
        }

        return(result);
    }

    // Pager decisions based on passive mode etc.
    private void updateUI() {
        // Normal pages are chosen only when CVN is not disabled and the policy "passive" value is
        // 0 or less. Otherwise passive pages are used.
        if (!cvnDisabled() && mHotspotPolicy.getValueInteger("passive") <=0 ) {
            updateUI(null, "normal-pages");
        }
        else {
            updateUI(null, "passive-pages");
        }
    }

    // Pager decisions based oldPolicy vs current in hotspotPolicy.
    private void updateUI(HotspotPolicy oldPolicy) {
        if (!cvnDisabled() && mHotspotPolicy.getValueInteger("passive") <=0 ) {
            updateUI(oldPolicy, "normal-pages");
        }
        else {
            updateUI(oldPolicy, "passive-pages");
        }
    }

    /**
     * Broadcasts the page list for the given pager key only when it differs from the old policy's
     * list. The intent is restricted to this app's package.
     */
    private void updateUI(HotspotPolicy oldPolicy, String keyViewPagerPages) {
        String[] ppm;

        Hotspot.hotspotLog("HotspotService", "Pager = " + keyViewPagerPages);

        // If an oldPolicy was passed in, use it, else the old page list is empty and is compared with the current one.
        ArrayList<String> oldPolicyPagerPagesModeNormal;
        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for oldPolicy... " + ((oldPolicy == null) ? "No old policy" : "old policy set"));
        if (oldPolicy == null) {
            oldPolicyPagerPagesModeNormal = new ArrayList<String>();
        }
        else {
            oldPolicyPagerPagesModeNormal = oldPolicy.getArrayOfStringsFromDict("view-pager-pages", keyViewPagerPages);
        }
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for oldPolicy contains" + oldPolicyPagerPagesModeNormal.size());

        // Get the pages from the current policy. If they are unchanged, nothing is sent.
        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for mHotspotPolicy... ");
        ArrayList<String> pagerPagesModeNormal = mHotspotPolicy.getArrayOfStringsFromDict("view-pager-pages", keyViewPagerPages);
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for policy contains" + pagerPagesModeNormal.size());

        // With no old policy the old list is empty, so the broadcast goes out whenever the current
        // list is non-empty. For example, an old list of [] against a current list of ["a","b"]
        // sends ["a","b"], while [] against [] sends nothing.
        if (oldPolicyPagerPagesModeNormal.equals(pagerPagesModeNormal) == false) {
                ppm = new String[pagerPagesModeNormal.size()];
                ppm = pagerPagesModeNormal.toArray(ppm);

                Intent i = new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages");
                i.setPackage(mContext.getPackageName());
                i.putExtra("view-pager-pages", ppm);
                mContext.sendBroadcast(i);
                Hotspot.hotspotLog("HotspotService", "Config update - sent SERVICE_UPDATE_UI_VIEW_PAGES");
        }
        else {
                Hotspot.hotspotLog("HotspotService", "Config update - KEY_VIEW_PAGER remains unchanged");
        }
    }

    /**
     * The two values are only logged. The pager is refreshed with no old policy, so any non-empty
     * page list is broadcast.
     */
    private void handleDefaultStartupValues() {
        int     passiveStateFromPolicy = 0;
        boolean disabledStateFromPolicy = false;

            // Retrieve passive and disabled values and set view pager correctly as appropriate.
        passiveStateFromPolicy = mHotspotPolicy.getValueInteger("passive");
        disabledStateFromPolicy = cvnDisabled();
        Hotspot.hotspotLog("HotspotService", "Pager mode passive=" + passiveStateFromPolicy
                                         + " disabled=" + disabledStateFromPolicy);
        updateUI();
    }

    private void initVPNController() {
        // Creates the controller at most once, and only when the VPN policy is enabled.
        if (mVpnControllerPwf == null && isVpnPolicyEnabled() == true) {
            mVpnControllerPwf = new VpnControllerPwf(mContext);
            mVpnControllerPwf.vpnCreate();
        }
    }

    private void deinitVPNController() {
        // A second call finds the field null and does nothing.
        if(mVpnControllerPwf != null) {
            mVpnControllerPwf.vpnDestroy();
            mVpnControllerPwf = null;
        }
    }

    @Override
    public void onDestroy() {
        Hotspot.hotspotLog("HotspotService", Log.INFO, "onDestroy - start");

        Blackhole.getInstance().destroy();

        deinitVPNController();

        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.unregister();
            mBroadcastReceiver = null;
        }

        if (mServiceThread != null) {
            // Cleared before the signal so the thread sees the stop request when it wakes.
            mServiceThreadRunning = false;

            // Just in case the service thread is blocked, give it a kick.
            signalWaitObject();

        }

        try {
            // Waits up to 5 seconds for the looper to release the semaphore, which starts with no
            // permits. On timeout or interrupt, teardown continues anyway, so the stores below can
            // be closed while the looper is still running.
            if (!mServiceStopLock.tryAcquire(5, TimeUnit.SECONDS)) {
                Hotspot.hotspotLog("HotspotService", Log.WARN, "onDestroy - timeout while waiting for message looper stop.  Just die.");
            }
        }
        catch (InterruptedException e) {
            Hotspot.hotspotLog("HotspotService", Log.WARN, "onDestroy - interrupted while waiting for message looper stop.  Just die.");
        }

        if (mConnStore != null) {
            mConnStore.dbClose();
            mConnStore = null;
        }
        if (mOftSeenStore != null) {
            mOftSeenStore.dbClose();
            mOftSeenStore = null;
        }

        if (mWm != null) {
            mWm.terminate();
            mWm = null;
        }

        if (mAnalytics != null) {
            mAnalytics.endSession();
        }

        if (mHotspotConnectionHistory != null) {
            mHotspotConnectionHistory.close();
            mHotspotConnectionHistory = null;
        }
        if (mHotspotScheduler != null) {
            // The schedule is saved before the reference is dropped.
            mHotspotScheduler.saveSchedule(true);
            mHotspotScheduler = null;
        }
        if (mHotspotRadioControl != null) {
            mHotspotRadioControl = null;
        }
        if (mIntelligentNetworkManager != null) {
            mIntelligentNetworkManager = null;
        }
        if (mWifiConnectivityOverride != null) {
            mWifiConnectivityOverride = null;
        }
        if (mLowCostMode != null) {
            mLowCostMode = null;
        }
        if (mHotspotPolicy != null) {
            mHotspotPolicy = null;
        }

        // Shut down the core.
        if (mHotspot != null) {
            // State is saved before deinit, while the core is still usable.
            mHotspot.hotspotSaveState();
            mHotspot.hotspotDeinit();
            mHotspot = null;
        }

        mServiceContext = null;

        Hotspot.hotspotLog("HotspotService", Log.INFO, "onDestroy - end");

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "onStart - begin id = " + startId);

            try {
                // If the service is trying to be stopped at this point, just ignore the start message.
                if (stopFlag == true) {
                    Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
                    return;
                }

                // We should always get an intent during start up. If we didn't, we shouldn't really start.
                if (intent == null) {
                    Hotspot.hotspotLog("HotspotService", "onStart: null intent");
                    return;
                }

                // Explicit requirement for service intent.
                String pkg = intent.getPackage();
                // Only intents explicitly addressed to this package are accepted. An intent with
                // no package set is dropped even if it comes from this app.
                if (pkg == null || !pkg.equals(getPackageName())) {
                    Hotspot.hotspotLog("HotspotService", Log.WARN, "onStart: foreign intent received from " + ((pkg != null) ? pkg : "null"));
                    return;
                }

                String action = intent.getAction();

                Hotspot.hotspotLog("HotspotService", Log.INFO, "onStart: action = " + ((action != null) ? action : "null") + ", id = " + startId);

                // If carrier is not allowed, ignore all actions except processing an EULA response.
                if (action == null ||
                    action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState") ||
                    HotspotRadioControl.isCarrierAllowed(this)) {
                    // Put it on the queue for processing.
                    incrementOutstandingThreads("ON_START_MSG");

                    // The message carries what 0, the start id in arg1 and the intent in obj. The
                    // outstanding count is raised before enqueueing.
                    HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
                    msg.arg1 = startId;
                    msg.obj = (Object) intent;
                    msg.what = 0;

                    mMq.enqueue(msg);
                }
                else {
                    // Carrier not allowed, remove all notifications for now.
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                }
            }
            catch (Exception e) {
                // Exceptions are logged and swallowed so the finally block still records the start
                // id.
                Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
                Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
        }
        finally {
            // Runs for every start request, including ones ignored because of stopFlag, a null
            // intent, a foreign package or an exception, so mStartId always holds the latest id
            // received.
            mStartId.set(startId);

            Hotspot.hotspotLog("HotspotService", Log.INFO, "onStart - end id = " + startId);
        }
    }

    private void doAlarmTask(Intent intent) {
        // A missing "task" extra gives null here. The equals calls below then throw, unless the
        // feature is disabled or all usage summary notifications are off.
        String task = intent.getStringExtra("task");

        Hotspot.hotspotLog("HotspotService", Log.INFO, "doAlarmTask: " + task + " called");

        if (UsageSummary.isFeatureEnabled(this)) {
            SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

            // All usage summary notifications turned off
            boolean notificationNone = pref.getBoolean("usage_summary_none", false);
            if (notificationNone) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: None started");
            }
            else if (task.equals("usageSummary.Day")) {
                if (UsageSummary.getDailyEnabled(this)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Daily");
                    HotspotNotificationManager.getInstance().sendUsageSummaryDailyUpdateNotification(mSessionReporter);
                    // Each period's alarm is rescheduled only after its notification is shown. A
                    // suppressed period does not schedule its next alarm.
                    scheduleDailyAlarm();
                }
                else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Daily suppressed");
                }
            }
            else if (task.equals("usageSummary.Week")) {
                if (UsageSummary.getWeeklyEnabled(this)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Weekly");
                    HotspotNotificationManager.getInstance().sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);
                    scheduleWeeklyAlarm();
                }
                else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Weekly suppressed");
                }
            }
            else if (task.equals("usageSummary.Month")) {
                if (UsageSummary.getMonthlyEnabled(this)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Monthly");
                    HotspotNotificationManager.getInstance().sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);
                    scheduleMonthlyAlarm();
                }
                else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Monthly suppressed");
                }
            }
            else {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: All false?");
            }
        }
        else {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Old Alarm fired but now feature disabled");
        }
    }

    private void handleVpnIntent(Intent intent) {
        // Record the VPN state change details.
        mVpnStateChange.set(true);
        // The network extra is read only on API 22 and later. On older releases mVpnStateChangeNet
        // keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVpnStateChangeNet  = (Network)intent.getParcelableExtra("android.net.extra.NETWORK");
        }
        mVpnStateChangeInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
        if (intent.hasExtra("result")) {
            // A null flag means the intent had no "result" extra, which is distinct from false.
            mVpnStateChangeFlag = intent.getBooleanExtra("result", false);
        } else {
            mVpnStateChangeFlag = null;
        }
    }
}
