package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service whose single worker thread handles flagged requests (login, logout, network test,
 * location, network, VPN and Wi-Fi changes) in a fixed order, and stops the service once no work
 * remains.
 */
public class HotspotService extends Service
{
    private static final String TAG = "HotspotService";

    /** Application context. */
    private static Context mContext = null;

    /** Object the service thread waits on for new work. */
    private static Object mThreadWaitObj = new Object();
    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
    private static AtomicBoolean mVpnStateChange = new AtomicBoolean(false);
    private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);

    private HotspotSessionReporter mSessionReporter;
    private Thread mServiceThread = null;
    private Hotspot mHotspot = null;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    private boolean mDoHotspotLogin = false;
    private boolean mDoHotspotLogout = false;
    private boolean mIntentDisabledWifi = false;
    private WiFiManager mWm = null;
    private HotspotQoE mHotspotQoE = null;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    /** The name of the network we temporarily enabled. */
    private String mTCSsid = null;
    
    /** The BSSID of the network we temporarily enabled. */
    private String mTCBssid = null;

    private AtomicInteger mStartId = new AtomicInteger(0);
    private boolean mLoginRunning = false;
    HotspotMQueue mMq = null;

    /** Handles WiFi being disabled. */
    public void handleWifiDisabled()
    {
        // Reset QoS state.
        mHotspotQoE.resetQosScore(this);
        mHotspotQoE.resetQos(this);
        mHotspotQoE.resetWiFiStats(this);
        mHotspotQoE.resetMobileStats(this);
        
        cancelQosTest();
        setCurrentNetwork(null, null);

        ScanList sl = getScanList();
        sl.clear();

        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
        // Clear GPS update timer for the current network record
        cancelGPSTask("handleWifiDisabled");

        Hotspot.hotspotLog(TAG, "X-Radio clear wifi enable connection period");
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();
            
        // Hide any HND notification or dialogs on screen
        HND.getInstance().cancelHNDNotificationAndDialog();
        
        if(mVpnControllerPwf != null)
            mVpnControllerPwf.vpnDisconnect();
        setVpnTriggered(null);

        Hotspot.hotspotLog(TAG, "WiFi disabled");
        setDisconnectOccurred();
        Hotspot.hotspotLog(TAG, "canceling scan tasks (wifi disabled)");
        cancelScanTask();

        // Skip radio control state updates when access point or airplane mode is on.

        if ((mWm == null || !mWm.isWifiApEnabled()) && 
                    !HotspotRadioControl.isAirplaneMode(mContext)) {

            // Every disable is counted as either app-made or user-made, whether or not radio
            // control is on.
            if (HotspotRadioControl.isWifiAppDisabled(mContext))
                mHotspotRadioControl.setWifiDisabledByAppCount(mHotspotRadioControl.getWifiDisabledByAppCount() + 1);
            else
                mHotspotRadioControl.setWifiDisabledByUserCount(mHotspotRadioControl.getWifiDisabledByUserCount() + 1);

            if (mHotspotRadioControl.isRadioControlOn()) {
                // Check if the application disabled wifi

                if (!HotspotRadioControl.isWifiAppDisabled(mContext)) {
                    // User disabled wifi.
                    mHotspotRadioControl.userDisabledWifi(mContext);

                    Hotspot.hotspotLog(TAG, "X-Radio Wifi disabled by user");
                    // Save user disabled state in preferences.
                    HotspotRadioControl.setWifiUserDisabled(mContext, true);

                    // Disable wifi after user manually disables wifi?
                    if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                        // Set timer period for user.

                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mHotspotRadioControl.setWifiDisabledTimeoutPeriod();

                        Hotspot.hotspotLog(TAG, "X-Radio User manually disabled wifi, will not enable until "
                                    +new Date(mHotspotRadioControl.getWifiDisabledTimeoutPeriod()));
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    } else {
                        // If we are no longer disabling after user disables wifi,
                        // make sure the periodic radio control task is canceled,
                        // if it was scheduled.
                        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
                    }
                } else {
                    // Application disabled wifi.
                    // Clear user backoff timer.
                    mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                    // A disable requested by intent clears the timers and resets this flag, so it
                    // applies to one disable only.
                    if (!mIntentDisabledWifi) {
                        if (mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
                            // Not backing off for power events.
                            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                            Hotspot.hotspotLog(TAG, "X-Radio Application disabled " +
                                "wifi based on power event, no back off applied");
                        } else {
                            // Set timeout period for application disables.
                            mHotspotRadioControl.setWifiAppDisabledTimeoutPeriod();

                            Hotspot.hotspotLog(TAG, "X-Radio Application disabled wifi, " +
                                        "will not enable until " +
                                        new Date(mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod()));
                            // Schedule periodic radio control check.
                            mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                        }
                    } else {
                        // Clear any timer settings
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mIntentDisabledWifi = false;
                    }
                }
            }

            // Save app disable state in preferences.
            HotspotRadioControl.setWifiAppEnabled(mContext, false);

            // Reset scan counters when not in airplane or access point mode.

            if (!HotspotRadioControl.isAirplaneMode(mContext) && !mWm.isWifiApEnabled())
                resetScanCounters();

            // location_wait holds an absolute time, formatted as a date below; it stays 0 when no
            // backoff applies.
            long location_wait = 0;

            if (HotspotRadioControl.isWifiAppDisabled(mContext))
                location_wait = mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
            else if (mHotspotRadioControl.isRadioControlUserDisablingEnabled())
                location_wait = mHotspotRadioControl.getWifiDisabledTimeoutPeriod();

            // See if we can use location history to determine when to enable wifi.

            if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() &&
                !HotspotRadioControl.isAirplaneMode(mContext) && !HotspotRadioControl.isAPMode(mContext) &&
                autoConnectEnabled() && !passiveMode()) {
                if (!mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                    if (mHotspotConnectionHistory == null || 
                            mHotspotConnectionHistory.isDisabled() || mHotspotConnectionHistory.isEmpty()) {
                        return;
                    }
                    HotspotConnectionHistory.WifiEnablerTask wet = new HotspotConnectionHistory.WifiEnablerTask(true);

                    long location_hint = wet.getNextScheduleTime();

                    if (location_hint != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {

                        HotspotScheduler.HotspotSchedulerItem si = wet.getSchedulerItem();

                        // An active user or app backoff takes precedence over the history hint, so
                        // Wi-Fi is not re-enabled before the backoff ends.
                        if (location_wait > 0) {
                            // If user / app manual disable
                            // location history can only kick in when backoff period ends
                            mHotspotScheduler.rescheduleItem(si.getType(), location_wait);
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " +
                                        new Date(location_wait));
                        } else {
                            mHotspotScheduler.rescheduleItem(si, location_hint);
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " +
                                        new Date(location_hint));
                        }
                        // Enable attempt and backoff periods of the history are cleared only after
                        // a task was rescheduled.
                        mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                        mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
                    } else {
                        Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
                    }
                }
            }
        }
    }

    private void handleWiFiStateChange()
    {
        // getAndSet consumes the change, so each signalled change is handled once.
        if(HotspotConnectivityManager.getInstance().mWifiStateChanged.getAndSet(false))
        {
            Hotspot.hotspotLog(TAG, "handleWiFiStateChange : state = " + 
                    HotspotConnectivityManager.getInstance().getWifiState());

            // Returning here also skips the temporary network and notification cleanup below.
            if (!autoConnectEnabled())
            {
                Hotspot.hotspotLog(TAG, "handleWiFiStateChange: curator is disabled, returning");
                return;
            }

            switch(HotspotConnectivityManager.getInstance().getWifiState())
            {
                case WifiManager.WIFI_STATE_DISABLED:
                    handleWifiDisabled();
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_UNKNOWN:
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    handleWifiEnabled();
                    break;
            }
            
            /* If the user has disabled wifi, nuke any TC state that we
             * may need to consider as well as any notifications.
             */
            String wifiState = Settings.Secure.getString(getContentResolver(), "wifi_on");
            // Cleanup runs if either the secure setting reports Wi-Fi off or the manager reports
            // it disabled.
            if((wifiState != null && wifiState.equals("0")) || !mWm.isWifiEnabled())
            {
                // The blacklist entry is removed only when both the SSID and BSSID of the
                // temporary network are known.
                if (mTCSsid != null && mTCBssid != null) {
                	// Remove the temporary network from the blacklist.
                	deleteFromBlacklist(mTCSsid, mTCBssid);
                }
                setTCNetwork(null, null, null, 0);
                HotspotNotificationManager.getInstance().hideNotification(true);
                HotspotNotificationManager.getInstance().hideTCNotification();
                
                if (!persistentPostLoginMessages())
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                
                setClearBlacklist(true);
            }
        }
    }

    private void serviceThread()
    {
        int lastStartId = mStartId.get();
        while(mServiceThreadRunning)
        {
            try
            {
                /* Do this work right here because we don't want these
                 * operations to be overlapping on the command stack of the
                 * handler.
                 */
                if(mServiceReady)
                {
                    // compareAndSet clears the flag before the handler runs, so a change that
                    // arrives during handling sets it again and is handled on the next pass.
                    if(mNetworkStateChange.compareAndSet(true, false)) handleNetworkStateChange();
                    
                    if(mVpnStateChange.compareAndSet(true, false)) handleVpnStateChange();

                    if(mDoHotspotLogout)
                    {
                        // The flag is cleared before the logout runs, so a logout requested during
                        // it is kept for the next pass.
                        mDoHotspotLogout = false;
                        Hotspot.hotspotLog(TAG, "Logout");
                        doHotspotLogout();
                        incrementOutstandingThreads("Logout");
                    }
                    
                    // While a login is running, the request flag stays set, so more() keeps
                    // returning true and the loop polls once a second until a new login can start.
                    if(mDoHotspotLogin && !mLoginRunning)
                    {
                        mLoginRunning = true;
                        Hotspot.hotspotLog(TAG, "Login");
                        if(!doHotspotLogin()){
                            Hotspot.hotspotLog(TAG, "Failed to start the login process");
                            mLoginRunning = false;
                        }
                        else
                        {
                            incrementOutstandingThreads("Login");
                        }
                        mDoHotspotLogin = false;
                    }
                    
                    if(mTestNetwork)
                    {
                        mTestNetwork = false;
                        if(getGlobalTCAccepted())
                        {
                            Hotspot.hotspotLog(TAG, "Test");
                            hotspotTestNetwork();
                        }
                    }
                    
                    if (mLocationAvail.compareAndSet(true, false)) 
                    {
                        Hotspot.hotspotLog(TAG, "Location update requested");
                        // Only one fix is processed at a time; a request that arrives while one is
                        // running has already been consumed above and is dropped.
                        if(!mProcessingFix)
                        {
                            mProcessingFix = true;
                            Thread t = new Thread()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        Hotspot.hotspotLog(TAG, "Location update running");
                                        processFix();
                                        Hotspot.hotspotLog(TAG, "location update thread completed");
                                    }
                                    catch(Throwable t)
                                    {
                                        Hotspot.hotspotLog(TAG, "Throwable in location update thread: " + t.toString());
                                        Hotspot.hotspotLogStackTrace(TAG, t);
                                    }
                                    finally
                                    {
                                        mProcessingFix = false;
                                        decrementOutstandingThreads("Location Update Available");
                                    }
                                }
                            };
                            // The count is raised before start() so more() cannot see zero before
                            // the thread has begun, and the finally block always lowers it.
                            incrementOutstandingThreads("Location Update Available");
                            t.start();
                        }
                    }
                    
                    handleWiFiStateChange();
                }
                else
                {
                    // Requests made before the service is ready are discarded, not deferred; the
                    // VPN state flag is not cleared here and is handled once the service becomes
                    // ready.
                    Hotspot.hotspotLog(TAG, "Ignoring requested action(s) - service not ready");
                    mNetworkStateChange.set(false);
                    mDoHotspotLogout = false;
                    mDoHotspotLogin = false;
                    mTestNetwork = false;
                    mLocationAvail.set(false);
                    HotspotConnectivityManager.getInstance().mWifiStateChanged.set(false);
                }
            }
            catch(Exception e)
            {
                Hotspot.hotspotLog(TAG, "serviceThread: Exception " + e);
                Hotspot.hotspotLogStackTrace(TAG, e);
                // Leaving the loop here still reaches the stats write and the exit message below;
                // checkServiceThread starts a new thread on the next request.
                break;
            }
            
            try
            {
                synchronized(mThreadWaitObj)
                {
                    // The flag is tested and cleared under the same lock that signalWaitObject
                    // takes, so a signal sent while this thread was busy is not lost and the next
                    // pass runs without waiting.
                    if(!wasSignalled.getAndSet(false))
                    {
                        if(more())
                        {
                            /* Work pending - block for one second to avoid spinning. */
                            Hotspot.hotspotLog(TAG, "serviceThread: blocking 1s outstanding threads=" + mOutstandingThreads);
                            // Waiting at most one second lets the loop poll more() again while
                            // background threads or queued messages are still pending, because
                            // those do not signal when they finish.
                            mThreadWaitObj.wait(1000);
                        }
                        else
                        {
                           /* There is no work to do.  Let's hang around for a bit (10s) to see
                            * if we get signalled again to do something.  If not, we will
                            * stop the service.
                            */
                            if(!mServiceStopRequested)
                            {
                                Hotspot.hotspotLog(TAG, "Waiting for additional work before stopping");
                                // The ten second grace wait can be cut short by a signal; more()
                                // is checked again before stopping, so work that arrived meanwhile
                                // keeps the service alive.
                                mThreadWaitObj.wait(10000);
                                if(!more())
                                    stopService(lastStartId);
                                else
                                    Hotspot.hotspotLog(TAG, "More work found during wait period - not stopping");
                            }
                            else 
                            {
                                mThreadWaitObj.wait();
                            }
                        }
                    }
                }

            }
            catch(Exception e)
            {
                Hotspot.hotspotLog(TAG, "serviceThread: Exception " + e);
            }
            // The start id is read after each pass, so the id handed to stopService is the one
            // seen before the last wait, and a start that arrives during that wait carries a newer
            // id.
            lastStartId  = mStartId.get();
        }

        /* Write out the stats data and signal looper exit */
        doStatsUpdate();
        // The looper flag is cleared before the exit message is queued, so the looper sees both
        // together.
        mServiceLooperRunning = false;
        com.ixvirio.hotspot.service.HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
        msg.what = 2;
        mMq.enqueue(msg);
        Hotspot.hotspotLog(TAG, "serviceThread - exiting with stop message id = " + lastStartId);
    }

    /*
     * Requests a cellular network so that a pending intent is delivered
     * to the service once mobile data has connected.
     */
    @TargetApi(24)
    private void setupMobileNetworkMonitor()
    {
        Network n = getCellularNetwork();
        // A request is filed only when no cellular network is present; once it connects, the
        // pending intent starts this service with the mobile connected action.
        if(n == null)
        {
            Hotspot.hotspotLog(TAG, "setupMobileNetworkMonitor: Setting up request for cellular network pending intent");
            Intent i = new Intent("com.ixvirio.hotspot.MOBILE_CONNECTED_ACTION");
            // Restricting the package keeps the intent inside this app.
            i.setPackage(this.getPackageName());
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            // FLAG_UPDATE_CURRENT with request code 1 reuses a matching pending intent and does
            // not create a second one.
            cm.requestNetwork(builder.build(), PendingIntent.getService(this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else 
        {
            Hotspot.hotspotLog(TAG, "setupMobileNetworkMonitor: Mobile already connected; not setting up monitor request");
        }
    }
    /*
     * Returns true if there is work to be done 
     * */
    private boolean more()
    {
        // Outstanding helper threads and queued messages count as work, so the idle stop does not
        // happen while a login, fix or registration thread is still running.
        return mDoHotspotLogout ||  mDoHotspotLogin || mTestNetwork || mLocationAvail.get() || mNetworkStateChange.get() || 
                HotspotConnectivityManager.getInstance().mWifiStateChanged.get() || mOutstandingThreads.get() > 0 || !mMq.isEmpty();
    }

    /**
     * Synchronized so that two callers cannot each start a thread; a thread that has exited, for
     * example after an exception, is replaced.
     */
    private synchronized void checkServiceThread()
    {
        if(mServiceThread == null || !mServiceThread.isAlive())
        {
            mServiceThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        serviceThread();
                    }
                    catch(Throwable t)
                    {
                        Hotspot.hotspotLog(TAG, "Throwable from service thread: " + t.toString());
                        Hotspot.hotspotLogStackTrace(TAG, t);
                    }
                }
            };
            mServiceThread.start();
        }
    }
    /**
     * Setting the flag under the lock covers a notify sent when no thread is waiting yet.
     */
    static void signalWaitObject()
    {
        synchronized(mThreadWaitObj)
        {
            wasSignalled.set(true);
            mThreadWaitObj.notify();
        }
    }
    public void setHotspotLogin(String reason)
    {
        Date d = new Date();
        Hotspot.hotspotLog(TAG, String.format("setHotspotLogin @ %s : %s", d.toString(), reason));
        // When the request is refused, a leftover login notification is hidden so it does not
        // offer a login that will not run.
        if(!cvnDisabled() && autoConnectEnabled() && !(passiveMode() && mHotspotPolicy.getValueInteger("passive") == 2))
        {
            mDoHotspotLogin = true;
            signalWaitObject();
            checkServiceThread();
        }
        else /* Remove any old TC login available notification */
        {
            HotspotNotificationManager.getInstance().hideNotification(true);
        }
    }

    private void setHotspotLogout()
    {
        if(!cvnDisabled())
        {
            mDoHotspotLogout = true;
            signalWaitObject();
            checkServiceThread();
        }
    }

    private void setTestNetwork()
    {
        mTestNetwork = true;
        signalWaitObject();
        checkServiceThread();
    }

    private void setDisconnectOccurred()
    {
        Hotspot.hotspotLog(TAG, "setDisconnectOccurred: Canceling periodic login");
        cancelPeriodicLogin();
        if(!cvnDisabled())
        {
            if(mHotspotQoE != null)
            {
                mHotspotQoE.resetQosScore(this);
            }
            mDisconnectOccurred = true;
        }
    }

    private void setProfileUpdate()
    {
        if(!cvnDisabled() && autoConnectEnabled())
        {
            Hotspot.hotspotLog(TAG, 4, "scheduling profile update");
            HotspotProfileUpdateTask.scheduleIfNecessary();
        }
    }
    
    private void setLocationAvail()
    {
        if(!cvnDisabled())
            mLocationAvail.set(true);
    }

    private AtomicBoolean mLocationAvail = new AtomicBoolean(false);
    private boolean mServiceStopRequested = false;
    private boolean mServiceThreadRunning = true;
    private boolean mServiceLooperRunning = true; // Running until we have all stats in NV
    private boolean mServiceReady         = false;
    private boolean mTestNetwork = false;

    private HotspotPolicy mHotspotPolicy = null;
    private Geocoder mGeocoder = null;

    /** Last location fix. */
    private Location mLastFix = null;
    private boolean mProcessingFix = false;

    /** Set when a disconnect occurred. */
    private boolean mDisconnectOccurred = false;

    /* Builds the location logs when the last fix is at most a minute old. */
    private void processFix()
    {
        if(mLastFix != null)
        {
            long age = System.currentTimeMillis() - mLastFix.getTime();
            // Example: a fix taken 45 s ago is used; one taken 90 s ago (age 90000) is discarded.
            if(age > 60000L)
            {
                Hotspot.hotspotLog(TAG, "discarding old fix " + age + "ms");
            }
            else
            {
                Hotspot.hotspotLog(TAG, "have recent fix " + age + "ms");
                buildLocationAccessPointLog();
                buildLocationReport(getFilteredScanResults());
            }
        }
    }

    /* Stores a new fix if it moved at least 10m and looks up the policy name for it. */
    public void setFix(Location l)
    {
        Hotspot.hotspotLog(TAG, "set fix " + l);
        // A fix less than 10 m from the last one only wakes the thread and does not replace
        // mLastFix, so a device standing still keeps the old timestamp and processFix discards it
        // once it is over a minute old.
        if(mLastFix != null && !(l.distanceTo(mLastFix) >= 10.0F))
        {
            signalWaitObject();
        }
        else
        {
            mLastFix = l;
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // The geocoder reads mLastFix when the thread runs, which may already be a
                        // newer fix than l.
                        List<Address> addrs = mGeocoder.getFromLocation(mLastFix.getLatitude(), mLastFix.getLongitude(), 1);
                        // Zero results, as well as more than one, fall back to the policy name
                        // "default"; an exception leaves the policy name unchanged.
                        if(addrs.size() != 1)
                        {
                            mHotspotPolicy.setPolicyName("default");
                            Hotspot.hotspotLog(TAG, "setting policy name: default");
                        }
                        else
                        {
                            Address a = addrs.get(0);
                            mHotspotPolicy.setPolicyName(a.getLocality() + ", " + a.getAdminArea());
                            Hotspot.hotspotLog(TAG, "setting policy name: " + a.getLocality() + ", " + a.getAdminArea());
                        }
                    }
                    catch(Exception e)
                    {
                        Hotspot.hotspotLog(TAG, "geocoder exception: " + e);
                    }
                    finally
                    {
                        // Location is flagged as available even when the geocoder lookup failed.
                        if(mLastFix != null)
                            setLocationAvail();
                        decrementOutstandingThreads("Set Fix");
                    }
                }
            };
            incrementOutstandingThreads("Set Fix");
            t.start();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private Intent processCompleteRegistrationState()
    {
        setSignupComplete(true);
        mSessionReporter.setRegistration(true);
        SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
        SharedPreferences.Editor se = sp.edit();
        se.putString("device-id", getDeviceId_2());
        // commit() writes synchronously, so the device id is stored before the hotspot disconnect
        // below.
        se.commit();
        mHotspot.hotspotDisconnect(false);
        Thread t = new Thread()
        {
            /* Retries the configuration download, waiting two minutes between attempts. */
            private void update(int attempt) throws InterruptedException
            {
                // Called as update(3): at most three attempts, with a two minute sleep after each
                // of the first two failures, so about four minutes before giving up.
                if(attempt <= 0)
                {
                    Hotspot.hotspotLog(TAG, "Exceeded max attempts to download the plist");
                }
                else
                {
                    Hotspot.CoreConfiguration config;
                    try
                    {
                        config = initializeCoreConfig();
                    }
                    catch(Exception e)
                    {
                        // A failure to build the configuration ends the retries at once without
                        // sleeping.
                        return;
                    }
                    if(mHotspot.doConfigUpdate(config))
                    {
                        setSimLockCarrierCodes();
                    }
                    else
                    {
                        sleep(120000L);
                        Hotspot.hotspotLog(TAG, "Attempting to re-down load plist");
                        update(attempt - 1);
                    }
                }
            }

            public void run()
            {
                try
                {
                    update(3);
                }
                catch(InterruptedException e)
                {
                    Hotspot.hotspotLogStackTrace(TAG, e);
                }
                finally
                {
                    // Signup is finished whether the download succeeded, ran out of attempts or
                    // was interrupted.
                    finishSignup(true);
                    decrementOutstandingThreads("Complete Registration");
                }
            }
        };
        incrementOutstandingThreads("Complete Registration");
        t.start();
        runSchedulerNow(true);
        return new Intent("com.ixvirio.hotspot.deviceRegistered");
    }
}
