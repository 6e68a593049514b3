package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class HotspotService extends Service {

    /** Shared context reference. */
    private static Context mContext = null;

    /* cached objects */
    private Hotspot mHotspot = null;
    private HotspotConnectionHistory mHotspotConnectionHistory  = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private WiFiManager mWm = null;
    private Location mLastFix = null; /* last GPS location report */
    private HotspotQoE mHotspotQoE = null;

    private String mCurrentSsid = null;   /* for location reports */
    private String mCurrentBssid = null;  /* for location reports */

    /* test network (alive check) */
    private Timer mAliveCheckTimer = null;
    /**
     * Non-null while an alive check is running; the timer task clears it.
     */
    private Thread mAliveCheckThread = null;

    /* aggregation reporting */
    private Thread mReportThread = null;

    /* Analytics reporting */
    private AnalyticsReporter mAnalyticsReporter = null;

    /* Session reporting */
    private HotspotSessionReporter mSessionReporter;

    /** HotspotPolicy */
    private HotspotPolicy mHotspotPolicy = null;

    /* list of alive check headers */
    private HashMap<String, String> mAliveCheckHeaders = null;

    /* lock for the aggregate report thread */
    private Semaphore mAggregateReportLock = new Semaphore(1, true);

    private void updateOffloadStats() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // The counter is stored with commit(), so it is written before the method goes on.
        int count = sp.getInt("wifi-connection-count", 0) + 1;

        spe.putInt("wifi-connection-count", count);

        spe.commit();

        if(count == -666) {
            HotspotRatingActivity.showNotification(this);
        }

        mSessionReporter.getUpdatedCounterValues(false);
    }

    /**
     * Perform a hotspot logout if we are logged into a hotspot.
     */
    private boolean doHotspotLogout() {
        try {
            Hotspot.hotspotLog("HotspotService","doHotspotLogout");

            // Logout is attempted only when the hotspot says it can log out. Any exception is
            // logged and reported as false.
            if(mHotspot.hotspotCanLogout()) {
                mHotspot.hotspotLogout(mWm.getConnectionInfo());
                return true;
            }
        } catch(Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        return false;
    }

    private void buildLocationAccessPointLogAndUpload() {
        // Upload only when at least one access point was written to the log.
        if(buildLocationAccessPointLog()) {
            Hotspot.hotspotLog("HotspotService",
                               Log.INFO,
                               "buildLocationAccessPointLogAndUpload - Attempting log upload.");
            mHotspot.hotspotLocationLogUpload();
        }
    }

    private boolean buildLocationAccessPointLog() {
        boolean logUpdated = false;
        AccessPointDB db = new AccessPointDB();

        if(db.dbOpen(this)) {
            try {
                Map<String,AccessPointItem> list = db.getAll();

                // A null map means nothing to upload. The finally block still closes the db.
                if(list == null) {
                    Hotspot.hotspotLog("HotspotService",
                                       Log.INFO,
                                       "buildLocationAccessPointLog - no access points to upload.");
                    return false;
                }

                int list_size = list.size();
                int skipped_count = 0;
                int modified_count = 0;
                int purged_count = 0;
                // An entry is deleted after it is written to the log, or at once if it is
                // unsuitable. A suitable entry whose update returns false stays in the db for a
                // later pass. purged_count counts only the deletes that succeed.
                for(AccessPointItem api : list.values()) {
                    boolean delete = false;
                    if(api.isSuitableForLog()) {
                        SSID ssid = new SSID(api.getSsid(), api.getBssid(), api.getSecure());
                        Location loc = api.getLocation();
                        if(mHotspot.hotspotLocationAPUpdate(loc.getLatitude(),
                                                            loc.getLongitude(),
                                                            loc.getAltitude(),
                                                            loc.getAccuracy(),
                                                            api.getRssi(),
                                                            api.getSecure(),
                                                            ssid,
                                                            ssid.getBssid())) {
                            ++modified_count;
                            logUpdated = true;
                            delete = true;
                        }
                    } else {
                        ++skipped_count;
                        delete = true;
                    }

                    if(delete && db.delete(api.getSsid(), api.getBssid())){
                        ++purged_count;
                    }
                }

                Hotspot.hotspotLog("HotspotService",
                                   Log.INFO,
                                   String.format(Locale.US,
                                                 "buildLocationAccessPointLog - %d items available, %d items skipped, %d items written, %d items purged from db.",
                                                 list_size,
                                                 skipped_count,
                                                 modified_count,
                                                 purged_count));
            } finally {
                db.dbClose();
            }
        } else {
            Hotspot.hotspotLog("HotspotService", Log.WARN,
                               "buildLocationAccessPointLog - unable to open access point db.");
        }

        return logUpdated;
    }

    /**
     * Build and send location report
     *
     * @param results Array of scan results to process
     */
    private void buildLocationReport(List<ScanEntry> results) {
        final String FN = "buildLocationReport: ";
        String scanlist = "";

        if (results == null) {
            /* nothing to report */
            return;
        }

        /* skip without location permission */
        if (haveLocationPermission() == false) {
            Hotspot.hotspotLog("HotspotService", FN + "no location permission");
            return;
        }

        /* Don't do anything if disabled or if we don't have GPS fix */
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        // Reporting is on unless the preference is set false. The fix must carry an accuracy no
        // larger (in metres, lower is better) than the policy's gps-min-accuracy.
        if (sp.getBoolean("report-locations", true) == false ||
            mLastFix.hasAccuracy() == false ||
            mLastFix.getAccuracy() > mHotspotPolicy.getValueInteger("gps-min-accuracy")) {
            /* bail if disabled or can't hit accuracy required */
            return;
        }

        /* cancel the gps request */
        cancelGPSTask("buildLocationReport");

        /* build up list of APs */
        int numResults = results.size();
        for (int i = 0; i < numResults; i++) {
            ScanEntry r = results.get(i);
            // Entries are joined with ':' and the last one has no separator, e.g.
            // "h1,b1,-60,1:h2,b2,-70,0".
            String last = ":";
            boolean lastone = ((i + 1) == numResults);
            int secure = 0;

            if (lastone)
                last = "";

            /* mark secured networks */
            if (CoreUtils.hasSecureCapabilities(r.capabilities)) {
                secure = 1;
            }

            /* SSID, bssid, rssi, secure, and then colon or nothing */
            try {
                String ssid = r.ssid.getHexSsid();
                // An empty hex SSID is sent as "empty" so the first field is never blank.
                if (ssid.length() == 0) {
                    ssid = "empty";
                }
                scanlist += ssid + "," + r.bssid + "," + r.rssi + "," + secure + last;
            } catch (NullPointerException e) {
                Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
            }
        }

        try {
            long lastUpdate = lastUpdateTime();

            // A stored time of 0 means no report yet, so there is no throttle. Otherwise 300000 ms
            // = 5 minutes must pass since the last report.
            if (lastUpdate != 0) {
                long current = System.currentTimeMillis();

                /* Limit location updates to once per 5 minutes */
                if (current <= (lastUpdate + 300000)) {
                    return;
                }
            }

            Hotspot.hotspotLog("HotspotService", "location report from " + mLastFix +
                               " with list " + scanlist +
                               " ssid " + mCurrentSsid + " bssid " + mCurrentBssid);

            mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
                                           mLastFix.getLongitude(),
                                           mLastFix.getAltitude(),
                                           mLastFix.getAccuracy(),
                                           scanlist,
                                           new SSID(mCurrentSsid),
                                           mCurrentBssid);

            // The throttle time is recorded only after the update call returns without throwing.
            setLastUpdateTime(System.currentTimeMillis());
        } catch(Exception e) {
            Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
        }
    }

    /**
     * Returns the active scan list entries.
     *
     * @return The active scan entries, or null without scan permission.
     */
    private List<ScanEntry> getFilteredScanResults() {
        final String FN = "getFilteredScanResults: ";
        List<ScanEntry> ret = null;

        Hotspot.hotspotLog("HotspotService", "getFilteredScanResults() called");

        if (haveScanPermission() == false) {
            Hotspot.hotspotLog("HotspotService", FN + "no scan (location) permission");
        } else {
            ret = getScanList().getActive();
        }

        return ret;
    }

    public ScanEntry currentNetworkEntry() {
        ScanEntry retval;
        SSID ssid = null;
        String bssid = null;
        int rssi = -100;

        // Cached values are used only when both SSID and BSSID are set. In that case rssi stays at
        // the default of -100.
        if (mCurrentSsid != null && mCurrentBssid != null) {
            ssid = new SSID(mCurrentSsid, mCurrentBssid);
            bssid = mCurrentBssid;
        } else {
            /* fall back to the current connection info */
            WifiManager wm = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                ssid = getCurrentSsid(wi);
                bssid = ssid.getBssid();
                rssi = wi.getRssi();
            }
        }
        /* Get the capabilities of the network from the scan list, if the location
         * permission has been granted, or if the platform is Build.VERSION_CODES.N_MR1 or below.
         * Otherwise construct the capabilities string based on the ssid passed in. */
        if (!haveLocationPermission() && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String caps = "";
            try {
                boolean secure = isSecureFromSystemService(ssid.toString());
                if (secure)
                    caps = "PSK";
            } catch (SecurityUnknownException e) {
            }
            retval = new ScanEntry(ssid, bssid, caps, rssi, System.currentTimeMillis());
        } else {
            ScanList sl = getScanList();
            Hotspot.hotspotLog("HotspotService", "current network entry - returning value from scanlist ssid="
                    + ssid + " , bssid=" + bssid);
            retval = sl.entry(ssid, bssid);
        }
        return retval;
    }

    /**
     * Checks that we should be doing a scan because of a user action.
     */
    private void checkRCWifiTiggers() {
        if(mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
            // A null manager is treated like Wi-Fi being off.
            if(mWm == null || !mWm.isWifiEnabled()) {
                Hotspot.hotspotLog("HotspotService","X-Radio Enabled WiFi - user activity");

                if(mHotspotRadioControl.triggerEnableWifi(1,false)) {
                    // Remaining unlock scans = valid limit + missed limit - 1, e.g. 3 + 2 - 1 = 4.
                    mHotspotRadioControl.setRemainingScreenUnlockScans(mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
                                                                       mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") -1);
                    mHotspotRadioControl.initializeRadioControlScans();
                }
            }
        }
    }

    /**
     * Updates the ScanList from the scan results held by the OS.
     *
     * @return
     *     true if the newest result is under 30 seconds old, false if it
     *     couldn't be updated or is stale
     */
    boolean processScanResults() {
        List<ScanResult> results = null;
        boolean ret = false; /* assume failed for now */

        try {
            results = mWm.getScanResults();
            if (results != null) {
                ScanList sl = getScanList();
                long maxTimestamp = sl.update(results);
                // The newest timestamp is divided by 1000 before it is subtracted from the wall
                // clock in milliseconds. A result counts as fresh only when ScanList.update
                // returned a timestamp (anything but -1) and the derived age is under 30 * 1000 =
                // 30000 ms.
                long age = (System.currentTimeMillis() - (maxTimestamp / 1000));
                if (maxTimestamp != -1 && age < 30 * 1000) {
                    ret = true;
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "Null scan list");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        return ret;
    }

    /** Process incoming scan results; optionally request a new scan. */
    public void doProcessScanResults() {
        final String FN = "doProcessScanResults: ";
        // API 23 and later check location permission at run time; up to 22 scan results are
        // processed without it.
        if (haveLocationPermission() == false && Build.VERSION.SDK_INT > 22) {
            Hotspot.hotspotLog("HotspotService",
                               "No location permission: cannot process scan results");
        } else {
            Hotspot.hotspotLog("HotspotService", FN + "called");

            // Fresh results are enough; no OS scan is requested.
            if (processScanResults() == true) {
                return;
            }

            /* no fresh results, have the OS generate them */
            Hotspot.hotspotLog("HotspotService", "Requesting scan from OS");
            /* OS request scan */
            new ScanUpdater().getUpdatedScanInfo(this);

            // The outcome of this second pass is not checked; whatever the OS has by now goes into
            // the scan list.
            processScanResults();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void sendAggregateReport() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        long reportDiff = 0;
        boolean secure;
        int totalQoSCountWifi;
        int totalQoSCountMobile;
        int ret;

        // Seconds since the last successful report, or 0 if none is stored. For example, a report
        // 3,600,000 ms ago gives rdiff = 3600.
        if (prefs.getLong("last-aggregate-report", 0) > 0) {
            reportDiff = (System.currentTimeMillis() -
                prefs.getLong("last-aggregate-report", 0)) / 1000;
        }
        mAnalyticsReporter.setValue("rdiff", reportDiff);

        // The alive-check headers are global HotspotHttp state. They are cleared, filled and sent
        // under Hotspot.syncObject() so that nothing else holding that lock can mix its own
        // headers into this report.
        synchronized (Hotspot.syncObject()) {
            HotspotHttp.clearAliveCheckHeaders();

            if (mAliveCheckHeaders != null) {
                for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet()) {
                    HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
                }
            }

            // Mode 0 takes precedence: the passive check applies only when the CVN is enabled and
            // auto-connect is on.
            if((cvnDisabled() || !autoConnectEnabled())) {
                /* Mode 0 - default */
                mAnalyticsReporter.setValue("mode", 0L);
            } else {
                if (passiveMode()) {
                    /* Mode 2 - passive */
                    mAnalyticsReporter.setValue("mode", 2L);
                } else {
                    /* Mode 1 - active */
                    mAnalyticsReporter.setValue("mode", 1L);
                }
            }

            /* Add offload stats to standard user analytics */
            mSessionReporter.updateAggregateTrafficStats(cvnDisabled());

            /* Build the HND report updating the analytics report */
            HotspotHNDReport.updateHndAggregateReport(mContext);

            if(mHotspotConnectionHistory != null) {
                mAnalyticsReporter.setValue("hscap",
                                            mHotspotConnectionHistory.currentCapacity());
                mAnalyticsReporter.setValue("hsscap",
                                            mHotspotConnectionHistory.currentCapacityWithSecurity());
            }

            totalQoSCountWifi = mHotspotQoE.getQosTestCount(this, "wifi");
            totalQoSCountMobile = mHotspotQoE.getQosTestCount(this, "mobile");
            // QoS counts are reported as deltas since the last successful report, e.g. a total of
            // 12 against a stored 9 gives qosw = 3. The baselines are saved only on success, so a
            // failed report's tests are counted again next time.
            mAnalyticsReporter.setValue("qosw", totalQoSCountWifi -
                    prefs.getInt("last-qos-count-wifi", 0));
            mAnalyticsReporter.setValue("qosm", totalQoSCountMobile -
                    prefs.getInt("last-qos-count-mobile", 0));

            mAnalyticsReporter.setValue("android", Long.valueOf(Build.VERSION.SDK_INT));
            // The preference is scaled by 100 and truncated, e.g. 0.755 becomes 75.
            mAnalyticsReporter.setValue("cpref", (long)(100.0 * IntelligentNetworkManager.connectivityPreference(this)));

            /* Report zero for counters not set in this period */
            mAnalyticsReporter.setToZeroIfNotPresent("rctua", "rctpwr", "rctcvg",
                                                     "rctls3", "rctls4", "rctrmg", "rctloc",
                                                     "rcdua", "rcdpwr", "rcdcvg",
                                                     "rcdls3", "rcdls4", "rcdrmg", "rcdloc",
                                                     "rccua", "rccpwr", "rcccvg",
                                                     "rcclsg", "rccrmg", "rccloc",
                                                     "ndnts", "ndntt", "ndnty",
                                                     "ndntn", "ndntl", "ndccnt");

            HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", mAnalyticsReporter.getJSON());
            ret = mHotspot.hotspotAggregateReport(mContext, false);
        }

        long delay;
        // On failure only the headers are cleared. Analytics values, HND counters, session stats
        // and the saved QoS baselines stay as they are, so the next attempt reports the whole
        // period. The delay comes from the retry interval.
        if (ret < 0) {
            /* Aggregate request failed. */
            HotspotHttp.clearAliveCheckHeaders();
            Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
            delay = getReportingInterval(true);
        } else {
            /*
             * Success
             */
            mAnalyticsReporter.clear();
            HotspotHttp.clearAliveCheckHeaders();

            HotspotHNDReport.clearHndCounters(mContext);
            mSessionReporter.clearAggregateSessionStats();
            // Dropping the stored headers after success keeps them from being attached to the next
            // report.
            mAliveCheckHeaders = null;

            if (cvnDisabled()) {
                try {
                    secure = isCurrentConnectionSecure();
                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info");
                    secure = false;
                }
                // Session start values use seconds, not milliseconds.
                long time = System.currentTimeMillis() / 1000;
                mSessionReporter.updateSessionStartValues(time,
                        new SSID(mCurrentSsid, mCurrentBssid, secure),
                        secure,
                        true,
                        isMobile4G(mContext));
            }

            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong("last-aggregate-report", System.currentTimeMillis());
            prefedit.putInt("last-qos-count-mobile", totalQoSCountMobile);
            prefedit.putInt("last-qos-count-wifi", totalQoSCountWifi);
            prefedit.commit();

            delay = getReportingInterval(false);

            setTestNetwork();
        }
        Hotspot.hotspotLog("HotspotService", "Schedule for delay " + delay);
        // The delay is in seconds, e.g. 3600 schedules the next report at now + 3,600,000 ms.
        updatePassiveModeReportTime(System.currentTimeMillis() + delay * 1000);
    }

    private boolean isRetrying() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        return sp.getBoolean("analytics-retrying", false);
    }

    private void setRetrying(boolean enable) {
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("analytics-retrying", enable);
        spe.apply();
    }

    private void sendAnalytics() {

        try {
            if(mHotspot != null) {
                /*
                 * Analytics contents, one character per field (string)
                 *
                 * Fields in order:
                 *   installer
                 *   carrier allowed
                 *   Terms and Conditions state
                 *   Location permission
                 *   Venue update notify
                 *   Venue Search
                 *   constant 'A'
                 *   Opt-In Ads setting
                 *   Opt-In Connectivity setting
                 *   "-" followed by Build.VERSION.SDK_INT
                 */

                String analytics = "";

                /* the installer */
                analytics = appInstaller();

                /*
                 * Carrier field:
                 *   'A' if allowed,
                 *   'N' if not allowed
                 *   'Z' if unknown
                 */
                Boolean disconnect = HotspotRadioControl.isCarrierAllowed(this, true);
                // Null means carrier status unknown (Z); true maps to A and false to N.
                if(disconnect == null) {
                    analytics += "Z";
                } else {
                    analytics += disconnect ? "A" : "N";
                }

                /*
                 * Terms and Conditions state:
                 *   'A' if accepted
                 *   'D' if declined
                 *   'N' otherwise
                 */
                switch(getGlobalTCState()) {
                // Though default comes first, 1 and -1 still match their own cases; any other
                // value gives N.
                default:
                    analytics += "N";
                    break;
                case 1: /* TC_ACCEPT */
                    analytics += "A";
                    break;
                case -1: /* TC_DECLINE */
                    analytics += "D";
                    break;
                }

                /*
                 * Location permission field:
                 *   'T' if true
                 *   'F' if false
                 */
                analytics += haveLocationPermission() ? "T" : "F";

                /*
                 * Venue update notify field:
                 *   'T' if true
                 *   'F' if false
                 */
                analytics += VenueMessage.notificationsAllowed(this) ? "T" : "F";

                /*
                 * Venue Search field:
                 *   'T' if true
                 *   'F' if false
                 */
                analytics += VenueMessage.featureEnabled(this) ? "T" : "F";

                /*
                 * Constant field
                 */
                analytics += "A";

                /*
                 * Opt-In Ads setting:
                 *   'T' if enabled
                 *   'F' if disabled
                 */
                analytics += getOptInAdsEnabled() ? "T" : "F";

                /*
                 * Opt-In Connectivity setting:
                 *   'T' if enabled
                 *   'F' if disabled
                 */
                analytics += getOptInConnectivityEnabled() ? "T" : "F";

                /*
                 * Android version
                 */
                analytics += String.format(Locale.US, "-%d", Build.VERSION.SDK_INT);

                Hotspot.hotspotLog("HotspotService", "sendAnalytics: " + analytics);
                // A failed send sets the retry alarm and marks retrying. A success after retries
                // restores the normal alarm and clears the mark. A success without earlier retries
                // leaves the alarm as it is.
                if(!mHotspot.hotspotSendAnalytics(analytics)) {
                    AnalyticsAgent.setRetryAlarm(this);
                    setRetrying(true);
                } else if(isRetrying()) {
                    AnalyticsAgent.setAlarm(this);
                    setRetrying(false);
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "sendAnalytics: (null hotspot object; can't send)");
                AnalyticsAgent.setRetryAlarm(this);
                setRetrying(true);
            }
        } catch(Exception e) {
            Hotspot.hotspotLog("HotspotService", "sendAnalytics: Exception: " + e.toString());
            AnalyticsAgent.setRetryAlarm(this);
            setRetrying(true);
        }
    }

    /**
     * Sends the aggregate report to the server on a background thread.
     */
    private synchronized void hotspotAggregateReport() {
        Hotspot.hotspotLog("HotspotService", Log.DEBUG, "starting hotspot aggregate report");

        // Nothing is sent until the terms have been accepted.
        if (!getGlobalTCAccepted()) {
            /* Don't send before the EULA is accepted. */
            Hotspot.hotspotLog("HotspotService", Log.DEBUG, "Not sending aggregate (EULA not accepted)");
            return;
        }

        /* if there's already a report in progress, only allow one */
        if (mReportThread == null && mAggregateReportLock.tryAcquire()) {
                mReportThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendAggregateReport();
                        } catch (Throwable t) {
                            Hotspot.hotspotLogStackTrace("HotspotService", t);
                        } finally {
                            mAggregateReportLock.release();
                            mReportThread = null;
                            decrementOutstandingThreads("Aggregate Report");
                        }
                    }
                };
                // The count goes up before start(), so the decrement in the thread's finally block
                // can never run ahead of it.
                incrementOutstandingThreads("Aggregate Report");
                mReportThread.start();
            } else {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "hotspotAggregateReport - report already in progress.  Skipping subsequent request.");
        }
    }

    // -------------------------------------------------------------------------
    // Network connection management
    // -------------------------------------------------------------------------

    private void hotspotTestNetwork() {
        try {
            if (mAliveCheckThread == null) {
                if (handleAggregateReport()) {
                    hotspotAggregateReport();
                }

                mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
                mAliveCheckTimer = new Timer();
                // One-shot timer, 30 s after the check starts. It interrupts the alive-check
                // thread if it is still set, cancels the timer and clears mAliveCheckThread. Until
                // it fires, hotspotTestNetwork ignores further calls.
                mAliveCheckTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (mAliveCheckThread != null) {
                                    Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
                                    mAliveCheckThread.interrupt();
                                }
                            } catch (Exception e) {
                            } finally {
                                if (mAliveCheckTimer != null) {
                                    mAliveCheckTimer.cancel();
                                }
                                mAliveCheckThread = null;
                                decrementOutstandingThreads("Test Network");
                            }
                        }
                    }, 30 * 1000);
                // This pairs with the single decrement in the timer task, so each check is counted
                // once however early its thread ends.
                incrementOutstandingThreads("Test Network");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    public boolean isNetworkAlreadyEnabled(SSID ssid, boolean isSecure) {
        boolean retval = false;
        List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
        if (nets != null) {
            /* Look for an enabled entry with the same SSID and security. */

            for (WifiConfiguration cfg : nets) {
                if (cfg != null && cfg.SSID != null) {
                    // Disabled entries are skipped. isNetworkConfigured below ignores status.
                    if (cfg.status != WifiConfiguration.Status.DISABLED) {
                        /*
                         * It first checks if the SSIDs match, and then if both
                         * networks have the same security type.
                         */
                        if (ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) &&
                            isSecureConfiguration(cfg) == isSecure) {
                            retval = true;
                            break;
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Check if a network was already configured.
     *
     * @param ssid
     *     The comparison ssid.
     * @param security
     *     The comparison security.
     * @return
     *     True if the network is in the configured list, otherwise false.
     */
    public boolean isNetworkConfigured(SSID ssid, boolean security) {
        boolean result = false;
        try {
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    if (cfg != null && cfg.SSID != null
                            && ssid.equals(HotspotUtil.hexSSID(cfg.SSID))
                            && isSecureConfiguration(cfg) == security) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        return result;
    }

    /**
     * Matches on SSID alone, so cmpSsid must be in the form hexSSID produces. A null cmpSsid
     * throws, and the catch below turns that into false.
     */
    boolean isNetworkConfigured(String cmpSsid) {
        boolean ret = false;

        try {
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    if ((cfg == null) || (cfg.SSID == null)) {
                        continue;
                    }

                    String ssid = HotspotUtil.hexSSID(cfg.SSID);

                    if (cmpSsid.equals(ssid)) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        return ret;
    }

    private void enableAllNetworkEntries() {
        try {
            /* Re-enable every disabled configured network. */
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    // Entries that are not disabled are left alone. enableNetwork with false does
                    // not disable the other networks.
                    if (cfg.status != WifiConfiguration.Status.DISABLED) {
                        continue;
                    }
                    Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId +
                                 " (" + cfg.SSID + ")");
                    mWm.enableNetwork(cfg.networkId, false);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

}
