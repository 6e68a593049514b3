package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service {
    private static Context mContext = null;

    private Hotspot mHotspot = null;

    private WiFiManager mWm = null;

    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HotspotQoE mHotspotQoE = null;

    private String mTCSsid = null;
    private String mTCBssid = null;

    private Thread mAutoSignupThread = null;

    private AtomicBoolean mSignupInProgress = new AtomicBoolean(false);

    /**
     * When true, doHotspotLogin runs an alive check on the current session instead of starting a
     * new one.
     */
    public boolean mDoingPeriodicAliveCheck = false;

    private boolean mLoginRunning = false;

    private HotspotSessionReporter mSessionReporter;

    private HashMap<String, String> mAliveCheckHeaders = null;

    private LowCostMode mLowCostMode = null;


    /**
     * @brief Check for Marshmallow Doze mode.
     * @return true if in deep or light idle mode, false if the user has indicated to ignore
     * battery optimizations or if not in doze mode. Always false if API level is less than 23.
     */
    private boolean isDozing() {
        boolean doze = false;
        if (Build.VERSION.SDK_INT >= 23) {

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // An app that ignores battery optimizations is never treated as dozing, even while the
            // device is idle.
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Hotspot.hotspotLog("HotspotService", "DOZE: Ignoring battery optimizations");
            } else {
                // Check for deep idle mode.
                doze = pm.isDeviceIdleMode();
                if (doze) {
                    Hotspot.hotspotLog("HotspotService", "DOZE: In deep idle mode");
                } else {
                    // Light idle is checked only when the device is not in deep idle; either one
                    // counts as dozing.
                    doze = isLightDeviceIdleMode(pm);
                    if (doze) {
                        Hotspot.hotspotLog("HotspotService", "DOZE: In light idle mode");
                    } else {
                        Hotspot.hotspotLog("HotspotService", "DOZE: Not in idle mode");
                    }
                }
            }
        }
        return doze;
    }

    /**
     * @brief Schedule job to run later.
     * @param task job ID (task) to schedule.
     * @return true if successful, false otherwise.
     */
    @TargetApi(23)
    private boolean scheduleDeferredJob(int task) {
        boolean ok = false;
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // A job with this ID may already be pending, so the request is dropped rather than
        // rescheduled; before API 24 the only way to find it is to scan every pending job.
        if (Build.VERSION.SDK_INT < 24) {
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            for (JobInfo ji : jobs) {
                if (ji.getId() == task) {
                    Hotspot.hotspotLog("HotspotService", "Job for task " + task + " already pending; ignoring extra request");
                    return ok;
                }
            }
        } else {
            // Direct lookup on API level 24 and higher.
            if (jobScheduler.getPendingJob(task) != null) {
                Hotspot.hotspotLog("HotspotService", "Job for task " + task + " already pending; ignoring extra request");
                return ok;
            }
        }

        JobInfo.Builder builder =
                new JobInfo.Builder(task, new ComponentName(getPackageName(),
                        DeferredJobService.class.getName()));
        // Zero latency on any network type means the job can run as soon as any network is up.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0);
        int result = jobScheduler.schedule(builder.build());
        // The outstanding-thread count goes up only when the scheduler accepts the job, so a
        // failed schedule leaves the count unchanged.
        if (result > 0) {
            incrementOutstandingThreads("DeferredJobService");
        }
        ok = (result > 0);
        return ok;
    }

    /**
     * @brief Return a valid SSID object for the current Wi-Fi connection.
     * @param inf WifiInfo object.
     * @return an SSID object or null on error.
     * @note Without location permission on API levels above 25, the WifiInfo object does not
     * contain the SSID. In this case, a Network object is obtained and the extra info from the
     * associated NetworkInfo object is used as the SSID.
     */
    SSID getCurrentSsid(WifiInfo inf) {
        if (inf != null) {
            // Without location permission above API 25 the WifiInfo has no SSID, so it is taken
            // from the Wi-Fi network's NetworkInfo instead.
            if (haveLocationPermission() || Build.VERSION.SDK_INT <= 25) {
                return new SSID(inf);
            } else {
                try {
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network network = getWiFiNetwork(cm);
                    if (network != null) {
                        NetworkInfo ni = cm.getNetworkInfo(network);
                        Hotspot.hotspotLog("HotspotService", "Extra info: " + ni);
                        String ssid = ni.getExtraInfo();
                        if (ssid != null) {
                            Hotspot.hotspotLog("HotspotService", "Extra info: " + ssid);
                            // The extra info may come wrapped in quotes, which would otherwise
                            // become part of the SSID bytes.
                            ssid = SSID.removeQuotes(ssid);
                            // This fixed BSSID is not the all-zero value rejected by
                            // doHotspotLogin, so a login can still go ahead on this path.
                            return new SSID(ssid.getBytes(), "020000000000", null);
                        }
                    }
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Exception getting current SSID: " + e.toString());
                }
            }
        }
        return null;
    }

    /**
     * @brief Perform the login process.
     * @return true if the login was started or the health check passed, false otherwise.
     */
    private boolean doHotspotLogin() {
        try {
            if (!getGlobalTCAccepted()) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Aborting login. Need to Accept Global TC.");
                return false;
            }

            if (!getOptInAdsEnabled() || !getOptInConnectivityEnabled() ||
                    (getOptInEnabled() && !VenueMessage.messagesAllowedByUser(this))) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Aborting login. Connectivity not enabled.");
                HotspotNotificationManager.getInstance().hideNotification(true); // Clear sign-in.
                return false;
            }

            // While dozing, login is handed to deferred job 1; repeated requests while that job is
            // pending add no more jobs.
            if (isDozing()) {
                Hotspot.hotspotLog("HotspotService", "DOZE: In idle mode; ignoring login request");
                scheduleDeferredJob(1); // deferred login job
                return false;
            }

            boolean loginSuccess = false;

            WifiInfo inf = mWm.getConnectionInfo();
            SSID ssid = getCurrentSsid(inf);
            String bssid = ssid != null ? ssid.getBssid() : null;

            // An empty SSID or a missing or all-zero BSSID ends the attempt before any session or
            // bearer state is touched.
            if (ssid == null || ssid.toString().length() == 0 ||
                    bssid == null || bssid.equals("000000000000")) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Aborting login for null/bad ssid or bssid.");
                return false;
            }

            Date d = new Date();

            Hotspot.hotspotLog("HotspotService", Log.INFO, String.format(
                    "doHotspotLogin() - started at %s for %s, periodicAliveCheck=%b", d.toString(),
                    ssid.fullString(), mDoingPeriodicAliveCheck));

            // A pending T&C network blocks login only if the current SSID matches it and it is
            // still in the scan list. In every other case its blacklist entry and T&C state are
            // cleared, and login goes on.
            if (mTCSsid != null && mTCBssid != null) {
                // Check if they have not accepted T&C for this network yet. If they are
                // reconnecting to it, then we do not attempt a login.
                ScanList sl = getScanList();
                SSID tc = new SSID(mTCSsid, mTCBssid);
                if (ssid.getString().equals(mTCSsid) && sl.isInScanList(tc)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Not doing login for reconnect " +
                            "to T&C network - wait for acceptance");
                    boolean secure = false;
                    try {
                        secure = isCurrentConnectionSecure();
                    } catch (SecurityUnknownException e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO,
                                "doHotspotLogin - Failed to get security type for report");
                    }
                    // Session start times are in whole seconds since the epoch.
                    long ts = System.currentTimeMillis() / 1000;
                    mSessionReporter.updateSessionStartValues(ts, ssid, secure, false,
                            isMobile4G(mContext));
                    return false;
                }
                deleteFromBlacklist(mTCSsid, mTCBssid);
                setTCNetwork(null, null, null, 0);
            }

            if (mLowCostMode.getLoginForNonManagedDisabled()) {
                // In low cost mode, log in only to networks that are managed or preferred in the
                // scan list, or that are found in the profile db.
                ScanList sl = getScanList();
                ScanEntry se = sl.entry(ssid, ssid.getBssid());

                // A network counts as unmanaged when it is missing from the scan list or is
                // neither managed nor preferred there.
                final boolean unmanaged = se == null || (!se.isManaged() && !se.isPreferred());

                // Second chance to detect a managed network via the profile db.
                boolean inProfile = false;
                // From here on, ssid carries security info, and the login below uses it.
                ssid = SSID.AddSecurity(mContext, ssid);
                Boolean secure = ssid.secure();
                // When security is unknown, the profile lookup goes by BSSID; any exception there
                // counts as not in the profile db.
                if (secure == null) {
                    try {
                        inProfile = isInProfileDb(ssid, ssid.getBssid());
                    } catch (Exception e) {
                    }
                }
                else {
                    inProfile = isInProfileDb(ssid, secure);
                }

                if ( unmanaged && !inProfile) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - low cost mode skipping hotspot login for " +
                            "unmanaged wifi: " + ssid.fullString());

                    // Skipping login ends any periodic alive check, so its scheduled login and QoS
                    // test are cancelled with it.
                    if (mDoingPeriodicAliveCheck) {
                        mDoingPeriodicAliveCheck = false;
                        cancelPeriodicLogin();
                        cancelQosTest();
                    }
                    if (se != null) {
                        VenueMessage.processConnectedAccessPoint(se);
                    } else {
                        VenueMessage.processConnectedAccessPoint(ssid);
                    }

                    // Confirm that we have an initial db available.
                    if (HotspotDB.isExternalDbAvailable(this)) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - low cost mode: on unmanaged " +
                                "wifi and confirmed that we have an initial db.  Either one was already there " +
                                "or we downloaded a fresh one.");
                    } else {
                        Hotspot.hotspotLog("HotspotService", Log.WARN, "doHotspotLogin() - low cost mode: on unmanaged " +
                                "wifi but unable to confirm that we have an initial db.  Did a download " +
                                "attempt fail?");
                    }

                    HotspotNotificationManager.getInstance().hideNotification(true); // Clear sign-in.

                    // In low cost mode, do location reporting.
                    buildLocationAccessPointLogAndUpload();

                    boolean connectionSecure = false;
                    try {
                        connectionSecure = isCurrentConnectionSecure();
                    } catch (SecurityUnknownException e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO,
                                "doHotspotLogin - Failed to get security type for report");
                    }
                    long ts = System.currentTimeMillis() / 1000;
                    mSessionReporter.updateSessionStartValues(ts, ssid, connectionSecure, false, isMobile4G(mContext));
                    return false;
                }

                if (se == null || !se.inserted) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - low cost mode: found managed wifi," +
                            " but perhaps it was manually connected.  Do login anyway.");
                }
            }

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi becomes the default bearer so that login traffic goes over it. A null Network
            // means Wi-Fi has already dropped, so the connection is blacklisted.
            if (Build.VERSION.SDK_INT >= 21) {
                // Acquire a reference to the WiFi Network object and make it the
                // default bearer. A null reference indicates that the network is
                // no longer connected.
                Network wifiNet = getWiFiNetwork(cm);
                if (wifiNet == null) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get Network object; blacklisting");
                    blacklistCurrentConnection(false);
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    return false;
                }
                if (!setDefaultBearer(cm, wifiNet)) {
                    Hotspot.hotspotLog("HotspotService", "Failed to set the default bearer to Wi-Fi network; aborting");
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    return false;
                }
            }
            // The lite health check clears the bearer in finally, even if the check throws. The
            // full login path leaves the bearer set; reportPortalConnected clears it.
            if (mDoingPeriodicAliveCheck && mLowCostMode.getLiteNetworkHealthCheckEnabled()) {
                try {
                    loginSuccess = NetworkHealthCheck.getInstance().performCheck(this,
                            mLowCostMode, ssid.getHexSsid(), ssid.getBssid());
                } finally {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (!setDefaultBearer(cm, null)) {
                            Hotspot.hotspotLog("HotspotService", "Failed to clear default bearer state");
                        }
                    }
                }
            } else {
                if (handleAggregateReport()) {
                    hotspotAggregateReport();
                }

                // For a new login, any earlier session is disconnected and ended first, so that
                // its data is not merged into the session started here.
                if (!mDoingPeriodicAliveCheck) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - calling disconnect and session " +
                            "end for any previous session to be safe.");
                    mHotspot.hotspotDisconnect(false);
                    mHotspot.hotspotSaveState();
                    mSessionReporter.sessionEnded();
                    mSessionReporter.vpnSessionEnd();

                    boolean secure = false;
                    try {
                        secure = isCurrentConnectionSecure();
                    } catch (SecurityUnknownException e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO,
                                "doHotspotLogin() - Failed to get security type for report");
                    }

                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - resetting session start values; begin session.");
                    long ts = System.currentTimeMillis() / 1000;
                    mSessionReporter.updateSessionStartValues(ts, ssid, secure, false, isMobile4G(mContext));
                }

                // Headers are rebuilt from scratch on every attempt. They go in this order:
                // configured headers, switch reports (new login only), roaming, then LTE quality.
                HotspotHttp.clearAliveCheckHeaders();

                // First add the configured alive check headers, if any.
                if (mAliveCheckHeaders != null) {
                    for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet()) {
                        HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
                    }
                }

                // Now handle the switch headers for a new login. Record any switch event that
                // is missing, then add the latest switch reports.
                if (!mDoingPeriodicAliveCheck) {
                    SwitchReporter swr = mIntelligentNetworkManager.switchReporter();
                    if (!swr.switchToLtePresent()) {
                        // Assume a switch event. It's possible that multiple switches occurred,
                        // but only the most recent is reported.
                        swr.recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.OS_DISCONNECT);
                    }
                    if (!swr.switchToWifiPresent()) {
                        swr.recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.RECONNECT);
                    }
                    String switchReportL = swr.getLastReportLte();
                    String switchReportW = swr.getLastReportWiFi();
                    // Null or empty switch reports are left out rather than sent as empty headers.
                    if (switchReportL != null && !switchReportL.equals("")) {
                        HotspotHttp.addAliveCheckHeader("X-DS-SWITCHM", switchReportL);
                    }
                    if (switchReportW != null && !switchReportW.equals("")) {
                        HotspotHttp.addAliveCheckHeader("X-DS-SWITCHW", switchReportW);
                    }
                }

                // Now add the roaming header value.
                HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", getRoaming() ? "1":"0");

                // Now build the QoE header when on an LTE network.
                if (HotspotRadioControl.isLTENetwork()) {
                    String qual = mHotspotQoE.buildLteQualityString();
                    if (qual != null) {
                        HotspotHttp.addAliveCheckHeader("X-DS-LTE", qual);
                    }
                }

                // Set up the DNS servers for the periodic alive check.
                if (mDoingPeriodicAliveCheck) {
                    setDnsServers();
                }

                mHotspot.hotspotLogin(ssid, ssid.getBssid());
                // True means the login was started, not that it succeeded.
                loginSuccess = true;
            }

            return loginSuccess;
        }
        catch (Throwable t) {
            Hotspot.hotspotLog("HotspotService", "Throwable in doHotspotLogin: " + t.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", t);
            HotspotNotificationManager.getInstance().hideNotification(true);
        }

        return false;
    }

    @SuppressLint("CommitPrefEdits")
    private void handleNumberUpgrade() {
        // One-time migration of a phone number stored in clear text to a hashed one.
        String spn = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                .getString("phonenumber", null);
        if (spn != null) {
            String cpn = getPhoneNumber();
            // The clear-text number is removed and the hash is stored through the same editor, so
            // both changes are committed together.
            SharedPreferences.Editor spe = saveString("phonenumber", null, null, false);
            // The hash is stored only if the saved number still matches the current one. Otherwise
            // no hash is left, and hasNumberChanged will then store the current hash and report a
            // change.
            if (cpn != null && cpn.equals(spn)) {
                // The number matched the one stored, convert from clear to hashed.
                saveString("pnhash", CoreUtils.md5(cpn), spe, false);
            }
            spe.commit();
        }
    }

    /**
     * @return if the phoneNumber has changed
     */
    @SuppressLint("CommitPrefEdits")
    private boolean hasNumberChanged() {
        boolean ret = false;

        // In airplane mode no number can be read, so this reports no change and does not touch the
        // stored hash.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            return false; // No action when we are in airplane mode.
        }

        handleNumberUpgrade();

        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        String savedpn = sp.getString("pnhash", null);
        String currentpn = CoreUtils.md5(getPhoneNumber());

        // Outcomes: both missing means changed only if signup is incomplete; saved missing but
        // current present stores it and reports a change; saved present but current missing is
        // treated as unchanged and keeps the old hash; two different hashes store the new one and
        // report a change.
        if (savedpn == null && currentpn == null) {
            if (!isSignupComplete(mContext)) {
                ret = true;
            }
        } else if (savedpn == null || currentpn == null) {
            if (savedpn == null && currentpn != null) {
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("pnhash", currentpn);
                spe.commit();
                ret = true;
            }
        } else if (!savedpn.equals(currentpn)) {
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("pnhash", currentpn);
            spe.commit();
            ret = true;
        }

        return ret;
    }

    /**
     * Attempts to take control of the signup process.
     * @return true if signup can proceed, false if a signup is already in progress.
     */
    private boolean startSignup() {
        // Only one caller can win the swap from false to true. Each true return must be paired
        // with finishSignup, or every later signup is skipped.
        boolean locked = mSignupInProgress.compareAndSet(false, true);
        if (locked) {
            Hotspot.hotspotLog("HotspotService", "Signup started");
        }
        return locked;
    }

    /**
     * Performs bookkeeping work to end the signup process.
     * @param complete true if signup is complete, false if it is still pending.
     */
    private void finishSignup(boolean complete) {
        Hotspot.hotspotLog("HotspotService", "Exiting signup process (" + (complete ? "complete" : "incomplete") + ")");
        mSignupInProgress.set(false);
    }

    private synchronized void checkAutoSignup() {

        boolean signupComplete = isSignupComplete(mContext);
        if (signupComplete) {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup() - signup complete");
        } else {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup() - signup not complete");

            int status = getCurrentStatus();

            if (HotspotRadioControl.isAirplaneMode(mContext)) {
                Hotspot.hotspotLog("HotspotService", "checkAutoSignup: in airplane mode; skipping");
                return;
            }

            // Status -1 means the status is not yet initialized. In low cost mode it goes on to
            // the signup check; otherwise it starts a login on Wi-Fi or a network test off Wi-Fi,
            // and never signs up.
            if (status == -1) { // uninitialized
                if (mLowCostMode.getLoginForNonManagedDisabled()) {
                    // In low cost mode, go on to the signup check.
                    Hotspot.hotspotLog("HotspotService", "checkAutoSignup: ignoring uninitialized state in low cost mode");
                } else {
                    // Start the login if we are on a wi-fi connection.
                    if (CoreUtils.isWifiConnected(this, mWm.getConnectionInfo())) {
                        // If a login is already running, no second one is started, and the method
                        // returns either way.
                        if (!mLoginRunning) {
                            Hotspot.hotspotLog("HotspotService", "checkAutoSignup: starting login on WiFi");
                            setHotspotLogin("Initial");
                        }
                        return;
                    }
                    // Initiate hotspot test network when not on wifi and status is uninitialized.
                    Hotspot.hotspotLog("HotspotService", "checkAutoSignup: testing network (not on WiFi)");
                    setTestNetwork();
                    return;
                }
            } else if (status != 1 && status != 7) {
                boolean bail = true;
                if (mLowCostMode.getLoginForNonManagedDisabled()) {
                    WifiInfo inf = mWm.getConnectionInfo();
                    if (CoreUtils.isWifiConnected(this, inf)) {

                        SSID ssid = getCurrentSsid(inf);

                        boolean inProfile = false;
                        ssid = SSID.AddSecurity(this, ssid);
                        Boolean secure = ssid.secure();
                        if (secure == null) {
                            try {
                                inProfile = isInProfileDb(ssid, ssid.getBssid());
                            } catch (Exception e) {
                            }
                        }
                        else {
                            inProfile = isInProfileDb(ssid, secure);
                        }

                        if (!inProfile) {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup - low cost mode: allow signup attempt" +
                                    " to proceed on non-cvn wifi connection.");

                            bail = false;
                        }
                    }
                }

                if (bail) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup: not online; skipping (status = " +
                                    status + ")");
                    return;
                }
            }

            if (startSignup()) {

                Boolean autoSignUp = mContext.getResources().getBoolean(R.bool.ds_auto_signup);
                Hotspot.hotspotLog("HotspotService", "Signup is " + (signupComplete ? "complete" : "incomplete"));
                // A new thread is started only if none is running. Its finally block resets the
                // field and takes back the count added below.
                if (!signupComplete && autoSignUp != null && autoSignUp.booleanValue() &&
                        mAutoSignupThread == null) {
                    mAutoSignupThread = new Thread() {
                        public void run() {
                            try {
                                Hotspot.hotspotLog("HotspotService", "Auto-signup started");
                                doAutoSignup();
                                Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
                            } catch (Throwable t) {
                                Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " + t.toString());
                                Hotspot.hotspotLogStackTrace("HotspotService", t);
                            } finally {
                                mAutoSignupThread = null;
                                decrementOutstandingThreads("Signup");
                            }

                        }
                    };

                    // The count goes up before start() so the thread's decrement cannot run first.
                    incrementOutstandingThreads("Signup");
                    mAutoSignupThread.start();
                } else {
                    // No auto-signup to run; handle a changed CPID.
                    if (cpidChanged()) {
                        handleCpidChange();
                    }
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "Sign up in progress; skipping this request");
            }
        }
    }

    @TargetApi(21)
    private void reportPortalConnected(boolean connected) {
        if (Build.VERSION.SDK_INT >= 21) {
            Network net = getDefaultBearer();
            // With no default bearer set, there is nothing to report or clear.
            if (net == null) {
                return;
            }
            Hotspot.hotspotLog("HotspotService", "Post-login attempt to clear sign in notification");

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Marshmallow and later can report the network as good or bad; Lollipop can only
            // report it as bad, which triggers a re-evaluation.
            if (Build.VERSION.SDK_INT >= 23) {
                Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString() +
                        " as " + (connected ? "good" : "bad"));
                cm.reportNetworkConnectivity(net, connected);
            } else {
                Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString() + " as bad to trigger re-evaluation)");
                cm.reportBadNetwork(net);
            }

            // Clear the default bearer that was set for the login.
            Network proposedNetwork = null;
            // This clears the default bearer that doHotspotLogin set for the full login path.
            if (!setDefaultBearer(cm, proposedNetwork)) {
                Hotspot.hotspotLog("HotspotService", "reportPortalConnected: Failed to clear default bearer state");
            }
        }
    }

    boolean mLoginSuccess = false;
    public boolean isLoggedInToWifi() { return mLoginSuccess; }
    private void setLoggedInToWifi(boolean successFlag) { mLoginSuccess = successFlag; }

    public boolean isLoggingInToWifi() { return mLoginRunning; }
}
