package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service {

    /* context to work with */
    private static Context mContext = null;

    private static HotspotService mServiceContext = null;
    private HotspotSessionReporter mSessionReporter;

    /* hotspot apis */
    private Hotspot mHotspot = null;

    private HotspotConnectionHistory mHotspotConnectionHistory = null;

    private HotspotScheduler mHotspotScheduler = null;

    private HotspotRadioControl mHotspotRadioControl = null;

    private VpnControllerPwf mVpnControllerPwf = null;

    /* wifi manager */
    private WiFiManager mWm = null;

    /* location manager */
    private LocationManager mLm = null;

    // when we run the jobscheduler, we cache a reference to it so we can tell
    // the scheduler when we're done
    private DeferredJobService mSchedulerJobService = null;

    /* flag indicating whether a profile update is in progress */
    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

    private HotspotStatistics mHotspotStatistics = null;

    private IntelligentNetworkManager mIntelligentNetworkManager = null;

    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;

    private HotspotQoE mHotspotQoE = null;

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;

    private HotspotAnalytics mAnalytics = null;
    private AnalyticsReporter mAnalyticsReporter = null;
    private HotspotPolicy mHotspotPolicy = null;
    private HashMap<String, String> mAliveCheckHeaders = null;
    private LowCostMode mLowCostMode = null;

    @SuppressLint("CommitPrefEdits")
    private void setActiveAppDetail(String appPackageName, long appActivationTime) {
        // the "appActivationTime" is really the timestamp that the application was first installed.
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("last-active-app-package-name", appPackageName);
        spe.putLong("last-active-app-activation-time", appActivationTime);
        spe.commit();
    }

    private Pair<String, Long> getActiveAppDetail() {
        Pair<String, Long> appDetail;
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        String appPackageName = sp.getString("last-active-app-package-name", null);
        long appActivationTime = sp.getLong("last-active-app-activation-time", -1);
        // Both keys must be present; a missing name or a time of -1 yields null, which callers
        // treat as "no stored active app".
        if (appPackageName == null || appActivationTime == -1) {
            appDetail = null;
        } else {
            appDetail = Pair.create(appPackageName, appActivationTime);
        }
        return appDetail;
    }

    // An app counts as enabled unless the PackageManager or its own ApplicationInfo says otherwise.
    private boolean isAppEnabled(PackageManager pm, PackageInfo pi, String packageName) {
        // The PackageManager setting decides first. In the default state the package's own
        // ApplicationInfo.enabled is used, and an explicit ENABLED or any unknown value counts as
        // enabled.
        boolean isEnabled = true;

        Boolean enabled = null;

        // prefer to get the state from the package itself
        ApplicationInfo ai = pi.applicationInfo;
        if (ai != null) {
            enabled = ai.enabled;
        }

        int enabledSetting = pm.getApplicationEnabledSetting(packageName);
        switch (enabledSetting) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                // if we have no packageInfo state for this, then it is enabled.
                // otherwise use that state
                isEnabled = (enabled != null) ? enabled : true;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                isEnabled = false;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
            default:
                break;
        }
        return isEnabled;
    }

    private String findLegacyApp(PackageManager pm) {
        // Returns the first installed, enabled package named in the policy's "legacy-apps" array,
        // in the order getInstalledPackages lists them. Each array entry must be an NSString, or
        // the cast throws.
        NSObject[] objArray = mHotspotPolicy.getValueArray("legacy-apps");

        // short-circuit for no legacy apps defined
        if (objArray == null) {
            return null;
        }

        Set<String> legacyApps = new HashSet<String>();
        for (int i = 0; i < objArray.length; i++) {
            NSString str = (NSString) objArray[i];
            if (str != null)
                legacyApps.add(str.toString());
        }

        List<PackageInfo> packagesList = pm.getInstalledPackages(0);
        for (Iterator<PackageInfo> packagesIt = packagesList.iterator(); packagesIt
                .hasNext();) {
            PackageInfo pi = packagesIt.next();
            String packageName = pi.packageName;
            if (legacyApps.contains(packageName)
                    && isAppEnabled(pm, pi, packageName)) {
                return packageName;
            }
        }
        return null;
    }


    private boolean checkAndUpdateActiveApp() {
        return checkAndUpdateActiveApp(getActiveAppDetail(), null);
    }

    private boolean checkAndUpdateActiveApp(String appPackageName,
                                            long appActivationTime) {
        return checkAndUpdateActiveApp(getActiveAppDetail(),
                Pair.create(appPackageName, appActivationTime));
    }

    /**
     * Picks the active app among cooperating apps and returns whether this package is it. Stored
     * details apply when newDetail is null; newDetail overrides them. An exception anywhere leaves
     * the result at its last value, which is true if it is thrown before the package-name
     * comparison.
     */
    private boolean checkAndUpdateActiveApp(Pair<String, Long> activeAppDetail,
                                            Pair<String, Long> newDetail) {
        boolean isCurrentApp = true;
        long appActivationTime;
        String appPackageName;
        try {
            if ((activeAppDetail == null) && (newDetail == null)) {
                appPackageName = null;
                appActivationTime = -1;
            } else if (newDetail == null) {
                appPackageName = activeAppDetail.first;
                appActivationTime = activeAppDetail.second;
            } else {
                appPackageName = newDetail.first;
                appActivationTime = newDetail.second;
            }

            String thisPackageName = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            PackageInfo thisPackage = pm.getPackageInfo(thisPackageName, 0);

            // our install time will be used if we determine we are going to be the active app.
            long thisInstallTime = thisPackage.firstInstallTime;

            // check if we are the current active app
            isCurrentApp = thisPackageName.equals(appPackageName);

            // now, (edge-case) we should verify that the active app is still present and enabled,
            // for instance if it has been disabled through some external mechanism since it was last checked.
            PackageInfo activeApp = null;
            if (isCurrentApp) {
                // don't do the relatively costly invocation below if we've determined that we are current
                activeApp = thisPackage;
            } else if (appPackageName != null) {
                try {
                    activeApp = pm.getPackageInfo(appPackageName, 0);
                    if (activeApp != null && !isAppEnabled(pm, activeApp, appPackageName)) {
                        activeApp = null;
                    }
                } catch (Exception e) {
                    activeApp = null;
                }
            }

            boolean advertiseOurselves = false;

            findLegacyApp(pm);
            String legacyApp = findLegacyApp(pm);

            // figure out if we want to advertise our active app.
            if (legacyApp == null) {
                // A time of -1 means nothing is stored and 0 is the time given to legacy apps. So
                // when no legacy app is installed and enabled, either value lets this package take
                // over.
                if ((appActivationTime == -1) || (appActivationTime == 0)) {
                    // no valid active app details are stored, so we need to advertise ourselves.
                    advertiseOurselves = true;
                } else if (!isCurrentApp &&
                        ((activeApp == null)
                                || (thisInstallTime < appActivationTime))) {
                    // We advertise ourselves if they aren't current, but either
                    //     0. The activeApp has gone away (or become disabled)
                    //                      We will become active
                    //     1. Our install time is earlier than the
                    //              last active app (i.e. our app has a better/earlier/older claim).
                    advertiseOurselves = true;
                }
            }

            if (advertiseOurselves) {
                // if we're active, then we're definitely still the active app!
                isCurrentApp = true;

                setActiveAppDetail(thisPackageName, thisInstallTime);
                Intent i = new Intent("com.ixvirio.hotspot.ACTIVE_APP");
                i.putExtra("appPackageName", thisPackageName);
                i.putExtra("appActivationTime", thisInstallTime);
                // Sticky, so receivers that register later still get the latest active app.
                mContext.sendStickyBroadcast(i);

                Hotspot.hotspotLog("HotspotService", 4, "checkAndUpdateActiveApp - Setting self (" + thisPackageName + ") "
                                + "to be active. Replacing "
                                + ((appPackageName == null) ? "null" : appPackageName)
                                + " with activation = " + appActivationTime);
            } else if ((legacyApp != null) && ((activeAppDetail == null) ||
                    (!activeAppDetail.first.equals(legacyApp)))) {
                // An installed, enabled legacy app always wins over this package, whatever the
                // install times.
                isCurrentApp = false;
                // legacy apps will stick to this time of reference
                final long assumedLegacyAppActivationTime = 0;

                setActiveAppDetail(legacyApp, assumedLegacyAppActivationTime);
                Intent i = new Intent("com.ixvirio.hotspot.ACTIVE_APP");
                i.putExtra("appPackageName", legacyApp);
                i.putExtra("appActivationTime", assumedLegacyAppActivationTime);
                mContext.sendStickyBroadcast(i);

                Hotspot.hotspotLog("HotspotService", 4, "checkAndUpdateActiveApp - Setting legacy app " + legacyApp + " to be active. Replacing "
                                + ((appPackageName == null) ? "null" : appPackageName)
                                + " with activation = " + appActivationTime);
            } else {
                // we may have determined the app details from scratch. Save them for later.
                if ((activeAppDetail == null) || !activeAppDetail.first.equals(appPackageName)) {
                    setActiveAppDetail(appPackageName, appActivationTime);
                    Hotspot.hotspotLog("HotspotService", 4, "checkAndUpdateActiveApp - Saving active app details: "
                                    + ((appPackageName == null) ? "null" : appPackageName)
                                    + " with activation = " + appActivationTime);
                }
            }
        } catch (Exception e) {
        }
        return isCurrentApp;
    }

    /**
     * One-letter install source. T is an updated system app, S a system app, D an app with no
     * installer recorded (such as a sideload), P an install from Google Play, O any other
     * installer, and Z any failure.
     */
    private String appInstaller() {
        String s = "Z";
        try {
            Context appContext = getApplicationContext();
            String pkgName = appContext.getPackageName();
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);

            // Tested before FLAG_SYSTEM because an updated system app carries both flags, and the
            // reverse order would report it as S.
            if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                s = "T";
            } else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                s = "S";
            } else {
                String installer = pm.getInstallerPackageName(pkgName);
                // getInstallerPackageName() produces the package name
                // of what is doing the install. For sideloads this
                // is null. The most common is "com.android.vending"
                // which is the Google Play store.
                if ((installer == null) || (installer.length() <= 0)) {
                    s = "D";
                } else if (installer.equals("com.android.vending")) {
                    s = "P";
                } else {
                    s = "O";
                }
            }
        } catch (Exception e) {
            s = "Z";
        }
        return s;
    }

    public boolean haveLocationPermission() {
        boolean result = true;
        // Runtime permissions start at API 23. Below that, permissions are granted at install and
        // this returns true.
        if(Build.VERSION.SDK_INT > 22) {
            if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }
    public boolean haveScanPermission() {
        boolean result = true;
        if(Build.VERSION.SDK_INT > 22) {
            // Scanning is allowed with either fine or coarse location; both must be missing to
            // return false.
            if((checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                result = false;
            }
        }
        return result;
    }

    public boolean havePhoneStatePermission() {
        // This only applies to >=23 (Android 6.0). With the older versions, you get this
        // when you install the app if you have permissions.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null while mServiceContext is unset, so callers must check for it.
     */
    public static HotspotService getInstance() {
        return mServiceContext;
    }

    public Hotspot getHotspot() {
        return mHotspot;
    }

    public HotspotPolicy getHotspotPolicy() {
        return mHotspotPolicy;
    }

    public HotspotAnalytics getHotspotAnalytics() {
        // Lazily created on first call without synchronization, so two threads calling at once may
        // each create one.
        if (mAnalytics == null) {
            mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
        }
        return mAnalytics;
    }

    public AnalyticsReporter getAnalyticsReporter() {
        return mAnalyticsReporter;
    }

    public WiFiManager getWiFiManager() {
        if (mWm == null)
            selectWiFiManager();
        return mWm;
    }

    public HotspotScheduler getHotspotScheduler() {
        return mHotspotScheduler;
    }
    public HotspotSessionReporter getHotspotSessionReporter() {
        return mSessionReporter;
    }

    public final Context getContext() {
        return mContext;
    }

    public HashMap<String, String> getAliveCheckHeaders() {
        return mAliveCheckHeaders;
    }

    public void setAliveCheckHeaders(HashMap<String, String> headers) {
        mAliveCheckHeaders = headers;
    }

    /**
     * Hands out the main looper, so work posted through it runs on the UI thread.
     */
    public Looper getServiceLooper() {
        return getMainLooper();
    }

    public LocationManager getLocationManager() {
        return mLm;
    }

    public LocationListener getLocationListener() {
        return mLocListener;
    }

    public HotspotRadioControl getHotspotRadioControl() {
        return mHotspotRadioControl;
    }

    public VpnControllerPwf getVpnPwfController() {
        return mVpnControllerPwf;
    }

    public HotspotConnectionHistory getHotspotConnectionHistory() {
        return mHotspotConnectionHistory;
    }

    public IntelligentNetworkManager getIntelligentNetworkManager() {
        return mIntelligentNetworkManager;
    }

    public HotspotQoE getHotspotQoE() {
        return mHotspotQoE;
    }

    public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
        return mWifiQoEOverride;
    }

    public HysteresisHelper getWifiConnectivityOverride() {
        return mWifiConnectivityOverride;
    }

    /**
     * Built from the endpoint resource: with an endpoint of x, the result is "alive." + x + "/"
     * under the http scheme.
     */
    public String getAliveServiceUrl() {
        String domain = mContext.getString(R.string.ds_devapi_endpoint);
        String url = "http://alive." + domain + "/";
        return url;
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    public String getCurrentSsid() {
        return mCurrentSsid;
    }

    public HotspotStatistics getHotspotStatistics() {
        return mHotspotStatistics;
    }

    public LowCostMode getLowCostMode() {
        return mLowCostMode;
    }

    /**
     * commit() writes synchronously, so the value is on disk before this returns.
     */
    @SuppressLint("CommitPrefEdits")
    public void setHotspotServiceCreationTime(long ts) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("hotspot-service-creation-time", ts);
        prefedit.commit();
    }

    public long getHotspotServiceCreationTime() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        // Defaults to 0 when no creation time has been stored.
        return prefs.getLong("hotspot-service-creation-time", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void setHotspotServiceAccumulatedWaitTime(long ts) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("hotspot-service-accumulated-wait-time", ts);
        prefedit.commit();
    }

    public long getHotspotServiceAccumulatedWaitTime() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        return prefs.getLong("hotspot-service-accumulated-wait-time", 0);
    }

    private void bootStrapSchedulerTasks() {
        // bootstrap any scheduler activity now
        long scheduleTime;

        // Nothing is scheduled unless auto-connect is enabled. Each task is queued only when it
        // reports a valid next time, so a task can opt out by returning INVALID_SCHEDULE_TIME.
        if (autoConnectEnabled()) {
            // first our statistics server update task
            HotspotScheduler.HotspotSchedulableTask statstask = new HotspotStatsUpdateTask();
            if (statstask != null) {
                scheduleTime = statstask.getNextScheduleTime();
                if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem item = statstask.getSchedulerItem();
                    mHotspotScheduler.rescheduleItem(item, scheduleTime);
                    Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "
                                    + statstask.getType()
                                    + " for " + item.getScheduledTime());
                }
            }

            // Second start the throughput test checker
            if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
                mHotspotStatistics.scheduleThroughputTest();
            }

            // then the HND task
            HotspotScheduler.HotspotSchedulableTask check = new HotspotHNDTask();
            scheduleTime = check.getNextScheduleTime();
            if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = check.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(item, scheduleTime);
                Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "
                                + check.getType()
                                + " for " + item.getScheduledTime());
            }

            // get the service health check going, if necessary
            HotspotScheduler.HotspotSchedulableTask healthCheck = new ServiceHealthCheckTask();
            scheduleTime = healthCheck.getNextScheduleTime();
            if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = healthCheck.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(item, scheduleTime);
                Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "
                                + healthCheck.getType()
                                + " for " + item.getScheduledTime());
            }
        }
    }

    /**
     * The security type is set before the counters are read so they are attributed correctly. If
     * the type cannot be determined, the counters are not read at all.
     */
    private void doStatsUpdate() {
        try {
            boolean isCurrentSecure = isCurrentConnectionSecure();
            mSessionReporter.setSecurityType(isCurrentSecure);
            mSessionReporter.getUpdatedCounterValues(false);
        } catch (SecurityUnknownException e) {
            Hotspot.hotspotLog("HotspotService", "Failed to get security type for current network; skipping");
        }
    }

    public void runSchedulerNow() {
        runSchedulerNow(false);
    }

    public void runSchedulerNow(boolean forceScanProcessing) {
        try {
            // schedulerJobFinished() below runs whether or not terms were accepted or the
            // scheduler ran, so the deferred job is always offered a chance to complete.
            if (getGlobalTCAccepted()) {
                if (mHotspotScheduler == null) {
                    Hotspot.hotspotLog("HotspotService", "runSchedulerNow: No hotspot scheduler?");
                } else {
                    // The isRunning() guard keeps a second caller from evaluating the queue while
                    // a run is in progress.
                    if (mHotspotScheduler.isRunning()) {
                        // we're already running, so don't bother
                    } else {
                        Hotspot.hotspotLog("HotspotService", "runSchedulerNow: Running the scheduler now");
                        // record the scheduler run times
                        mHotspotScheduler.setPreviousSchedulerRunTime();
                        mHotspotScheduler.setNextSchedulerRunTime();

                        // Forcing scan processing queues the scan-list task for the current time,
                        // so this run's evaluation picks it up.
                        if (forceScanProcessing) {
                            // create a task to process the known networks list and reschedule it
                            HotspotScanListTask scantask = new HotspotScanListTask();
                            long now = System.currentTimeMillis();
                            HotspotScheduler.HotspotSchedulerItem item = scantask.getSchedulerItem();
                            mHotspotScheduler.rescheduleItem(item, now);
                        }

                        // now run it
                        mHotspotScheduler.evaluateTaskQueue();

                        // Set and schedule our next scheduler run
                        setSchedulerAlarm();
                    }
                }
            }
            schedulerJobFinished();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in runSchedulerNow: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    //===========================================================================
    // FUNC: schedulerJobFinished
    //===========================================================================
    public void schedulerJobFinished() {
        // mark this alarm job as done
        if (!mHotspotScheduler.isRunning()) {
            if (mSchedulerJobService != null) {
                mSchedulerJobService.jobFinished(2);
                mSchedulerJobService = null;
            }
        }
    }

    //===========================================================================
    // FUNC: selectWiFiManager
    //===========================================================================
    private synchronized boolean selectWiFiManager() {
        // Returns true when a manager is already set. Otherwise reflection is tried, then tried
        // again once the platform WifiManager is confirmed to exist, and the result reports
        // whether either attempt succeeded.
        if (mWm != null) {
            Hotspot.hotspotLog("HotspotService", "wifi manager already set");
        } else {
            // first try to get the wifi manager via reflection
            mWm = HotspotRadioControl.selectWiFiManager(mContext);

            // if reflection doesn't work, check the android api,
            // then give reflection one more chance
            if (mWm == null) {
                Hotspot.hotspotLog("HotspotService", "Could not get WiFi Manager via reflection - checking via android api");
                Object wObj = getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wObj != null) {
                    WifiManager wmgr = (WifiManager) wObj;
                    Hotspot.hotspotLog("HotspotService", 4, "wifi state is :" + wmgr.getWifiState());
                    // at this point, we either can't or won't use this
                    Hotspot.hotspotLog("HotspotService", 4, "not using real wifi manager - will probably die horridly now - but will give refection one more chance");
                    mWm = HotspotRadioControl.selectWiFiManager(mContext);
                } else {
                    Hotspot.hotspotLog("HotspotService", "There really is no WiFi Manager");
                }
            }
            return (mWm != null);
        }

        return true;
    }

    /**
     * Statically blacklisted SSIDs return null without touching the database.
     */
    private HotspotProfile getProfile(HotspotDB db, SSID ssid, boolean followAliases) {
        // short circuit for blacklisted ssids
        if (HotspotUtil.isStaticallyBlacklisted(mContext, ssid.toString())) {
            return null;
        } else {
            return db.getProfile(ssid, followAliases);
        }
    }


    /**
     * Open failures propagate to the caller, unlike the public overload, which logs them and
     * returns null.
     */
    private synchronized HotspotDB openHotspotDB(boolean confirmedDamaged) {
        HotspotDB db = new HotspotDB(mContext, confirmedDamaged);
        if (confirmedDamaged) {
            db.dbOpen(0);
        } else {
            db.dbOpen();
        }
        return db;
    }

    private HotspotDB openHotspotDB() {
        return openHotspotDB(false);
    }

    /**
     * A damaged or writable request uses dbOpen(0); otherwise the default open is used.
     */
    public synchronized HotspotDB openHotspotDB(boolean confirmedDamaged, boolean writeableDB) {
        HotspotDB db = new HotspotDB(mContext, confirmedDamaged);
        try {
            if (confirmedDamaged || writeableDB) {
                db.dbOpen(0);
            } else {
                db.dbOpen();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "openHotspotDB: " + e.toString());
            db = null;
        }
        return db;
    }

    /**
     * Only a configured external database that is no longer available triggers a repair; an
     * internal database is not checked here.
     */
    public void verifyProfileDb() {
        Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
        HotspotDB db = new HotspotDB(this);

        // if they have an external profile, make sure it's there.
        // if it's absent, we fix it.
        if (db.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext)) {
            repairDb(db);
        }
    }

    /**
     * Rebuilds the profile database under the profile-update lock. The caller's HotspotDB is
     * closed here, and the reopened one stays local to this method.
     */
    public void repairDb(HotspotDB db) {
        if (db == null) {
            Hotspot.hotspotLog("HotspotService", "NULL database passed to repair; ignoring");
            return;
        }

        Hotspot.hotspotLog("HotspotService", "repairDb()");

        // don't bother if the initial dbOpen was corrupt, a profile db download is in progress,
        // or the external db is wanted but not available
        if (db.initialDbCorrupt() ||
                HotspotDB.isDownloadingProfileDB() ||
                (db.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext))) {
            return;
        }

        // if someone else is already updating it, they'll handle this
        if (acquireProfileUpdateLock()) {
            try {
                Hotspot.hotspotLog("HotspotService", "Profile database corrupt/missing, rebuilding");

                db.dbClose();

                // An external database is restored from backup, or deleted if that fails, then
                // reopened normally. An internal one is reopened in damaged mode to rebuild it.
                if (db.usingExternal()) {
                    // try to restore the backup; if that fails, delete the external db
                    if (!HotspotDB.restoreBackup(mContext)) {
                        HotspotDB.deleteExternalDb(mContext);
                    }
                    db = openHotspotDB();
                } else {
                    // internal db: rebuild it
                    db = openHotspotDB(true);
                }

                // clear the error counter
                db.clearErrors();

                // After the rebuild, the update check and the managed-flag refresh run so the scan
                // list reflects the new profile contents.
                doDbUpdateCheck();

                ScanList sl = getScanList();

                // notify ScanList to reevaluate who is managed
                sl.updateManagedFlags();
            } catch (Throwable t) {
                Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " + t.toString());
                Hotspot.hotspotLogStackTrace("HotspotService", t);
            } finally {
                // Clearing the flag releases the lock; it sits in finally so that a throw during
                // the rebuild cannot leave it held.
                mProfileUpdateRunning.set(false);
            }
        } else {
            Hotspot.hotspotLog("HotspotService",
                    "Failed to acquire lock on profileDb - assume it is being updated0");
        }

    }

    //==============================================================================
    // FUNCTION: isLightDeviceIdleMode
    //==============================================================================
    // only available on API 24 and later
    @TargetApi(24)
    private boolean isLightDeviceIdleMode(PowerManager pm) {
        // Looked up by reflection and guarded by the SDK check. On older releases or any
        // reflection failure this reports false, meaning not in light idle.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = pm.getClass().getMethod("isLightDeviceIdleMode");
                return (boolean) m.invoke(pm);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception trying to get light idle mode: " + e.toString());
            }
        }
        return false;
    }
}
