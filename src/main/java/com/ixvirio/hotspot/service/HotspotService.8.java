package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;

public class HotspotService extends Service {

    private static Context mContext         = null;
    private static int mCurrentStatus       = -1;
    private static int mPreviousStatus      = -1;

    private DeferredJobService mLoginJobService;

    private HotspotSessionReporter mSessionReporter;
    private Hotspot mHotspot = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private Handler mHandler = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    public boolean mDoQoSCheckAtLoginComplete = false;
    private WiFiManager mWm = null;
    private boolean mDisconnectOccurred = false;
    private HotspotStatistics mHotspotStatistics = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HotspotQoE mHotspotQoE = null;
    private HotspotOftSeenStore mOftSeenStore = null;
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mTCSsid = null;
    private String mTCBssid = null;
    private long mAliveCheckStart = 0L;
    public boolean mDoingPeriodicAliveCheck = false;
    private boolean mDoingPassiveModeReport = false;
    private boolean mLoginRunning           = false;
    private Timer mAliveCheckTimer = null;
    private Thread mAliveCheckThread = null;
    private HotspotAnalytics mAnalytics = null;
    private HotspotPolicy mHotspotPolicy = null;
    private HashMap<String, String> mAliveCheckHeaders = null;
    private LowCostMode mLowCostMode = null;

    /**
     * Handles one hotspot event code from the intent and turns it into a status. Along the way it
     * updates the blacklist, notifications, sessions, VPN and QoS, then publishes the status as a
     * sticky HOTSPOT_STATUS broadcast. Action to status: 0 and 100 give 0; 1 and 101 give 3; 2
     * gives 2; 3, 4 and 102 give 1, or 6 when Wi-Fi is already gone; 5, 9 and 11 give 3; 6 gives
     * 4; 7 gives 5; 8 gives 1 or 7; 10 gives 8; any other code gives -1. Exceptions are logged and
     * never rethrown.
     */
    @SuppressLint("CommitPrefEdits")
    private void handleHotspotState(int action, Intent intent) {

        int status;

        try {
            // Runs before the auto-connect check, so the connection timer is cancelled even for
            // events that are otherwise ignored.
            cancelConnectionTimer();

            String ssid = intent.getStringExtra("ssid");
            String bssid = intent.getStringExtra("bssid");
            SSID s = null;
            // Stays the literal text "null" unless both ssid and bssid are present. The
            // notification texts below use it as it is.
            String ss = "null";
            HotspotNotificationManager hnm = HotspotNotificationManager
                    .getInstance();

            if (ssid != null && bssid != null) {
                s = new SSID(ssid);
                // A failed security lookup marks the network as not secure instead of aborting the
                // whole handler.
                try {
                    s.setSecurity(isSecure(ssid, bssid));
                } catch (Exception e) {
                    s.setSecurity(false);
                }
                ss = s.toString();
            }

            hotspotLog("HotspotService", "handleHotspotState: ssid=" + ssid + "; bssid=" + bssid);
            long aliveLatency = -1;

            // With auto-connect off, nothing is recorded or broadcast, but the finally block still
            // runs for this action.
            if (!autoConnectEnabled()) {
                hotspotLog("HotspotService",
                        "handleHotspotState: curator is disabled ignoring: ssid=" + ss + "; bssid=" + bssid + "; state=" + action);
                return;
            }

            int n;

            ScanList sl = getScanList();

            switch (action) {
                case 100: // network health check started
                    hotspotLog("HotspotService", Log.INFO, "NetworkHealthCheck attempt started.");
                    // In one-QoS-per-session mode, the start of a health check cancels any
                    // scheduled QoS test.
                    if (mLowCostMode.getOneQosPerSessionEnabled()) {
                        cancelQosTest();
                    }
                    status = 0;
                    break;
                case 0: // login started
                    status = 0;
                    setLoggedInToWifi(false);

                    //evalmode event purpose: LOGIN_STARTED
                    if(isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_STARTED", s, mContext);
                    }
                    setCurrentNetwork(ssid, bssid);

                    n = R.drawable.ds_status_anim_updating;
                    String msg = mContext.getString(R.string.ds_wifi_logging_in);
                    if (s != null) {
                        // The logging-in notification and the QoS score reset are skipped for
                        // permanently blacklisted networks, for periodic alive checks and in
                        // passive mode.
                        if (!isInPermanentBlacklist(s) && !mDoingPeriodicAliveCheck) {
                            if (!passiveMode()) {
                                postServiceNotification(msg,
                                        n,
                                        0);
                                mHotspotQoE.resetQosScore(this);
                            }
                        }
                    }
                    mDisconnectOccurred = false;
                    break;

                // A failed health check falls through into the full login-failure handling,
                // including blacklisting and session teardown.
                case 101: // network health check failed
                    hotspotLog("HotspotService", Log.INFO, "NetworkHealthCheck attempt failed.  Handle as LOGIN_FAILED...");
                    // fall through
                case 1: // login failed
                    // In Doze a login failure is not acted on. A deferred retry is scheduled and
                    // the method returns without blacklisting, notifying or broadcasting, while
                    // the finally block still releases the thread count.
                    if (isDozing()) {
                        hotspotLog("HotspotService", "DOZE: In idle mode; ignoring login failure (scheduling retry)");
                        scheduleDeferredJob(1);
                        mDoingPeriodicAliveCheck = false;
                        return;
                    }

                    setLoggedInToWifi(false);

                    //evalmode event purpose: LOGIN_FAILED
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_FAILED", s, mContext);
                    }

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    // Policy values 1 and 2 turn log upload on. Any other value, including the
                    // default 0 when the key is absent, turns it off so the flag from an earlier
                    // failure does not linger.
                    n = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
                    if (n == 1 || n == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);
                    } else {
                        // Make sure the upload log required is reset to false by default.
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if (s != null) {
                        mHotspotStatistics.addFailedNetwork(s, bssid,
                                1);
                    }

                    mLoginRunning = false;
                    mDoQoSCheckAtLoginComplete = false;

                    status = 3;
                    // A failure reported after a disconnect posts no notification.
                    if (!mDisconnectOccurred) {
                        String postMsg;

                        String s2 = s != null ? ss : mContext.getString(R.string.ds_wifi_login_failed_suffix_no_ssid);

                        postMsg = String.format(mContext.getString(R.string.ds_wifi_login_failed), s2);

                        n = R.drawable.ds_status_no_account;
                        postServiceNotification(postMsg, n,
                                1);
                    }
                    // The managed flag comes from the scan list entry when there is one, otherwise
                    // from the profile database. If security can't be determined it stays false,
                    // which leads to periodic login being scheduled.
                    boolean inProfile = false;
                    if (s != null) {
                        try {
                            ScanEntry se = sl.entry(s, bssid);
                            if (se != null) {
                                inProfile = se.isManaged();
                            } else {
                                inProfile = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e1) {
                            hotspotLog("HotspotService", "Failed to get security info for " + ss);
                        }
                    }

                    // Periodic login is cancelled only for a managed network in active mode. Every
                    // other failure keeps retrying periodically.
                    if (inProfile && !passiveMode()) {
                        hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login");
                        cancelPeriodicLogin();
                    } else {
                        hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
                        schedulePeriodicLogin();
                    }

                    hotspotLog("HotspotService", Log.INFO, String.format("LOGIN FAILED - mDisconnectOccurred: %b, bypassBlacklist: %b, currentStatus: %d",
                                                           mDisconnectOccurred, bypassBlacklist(), mCurrentStatus));
                    // Blacklisting happens only when no disconnect occurred, or when one did and
                    // the current network's config is disabled. With the "blacklisted" extra, the
                    // network is disabled unless it is already permanently blacklisted. Otherwise
                    // only managed or carrier-preferred networks are blacklisted, and never while
                    // bypass is set.
                    if (!mDisconnectOccurred || (mDisconnectOccurred && isConfigDisabled(mCurrentSsid, false))) {
                        if (intent.getBooleanExtra("blacklisted", false)) {
                            if (!isInPermanentBlacklist(ssid, bssid))
                                _disableNetwork(ssid, bssid, false);
                        } else {
                            if (!bypassBlacklist()) {
                                if (inProfile || isCarrierPreferred(ssid)) {
                                    hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (LOGIN FAILED)");
                                    addToBlacklist(ssid, bssid);
                                }
                            }
                        }
                        if (mDoingPeriodicAliveCheck) {
                            mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.LOGIN_FAILURE);
                        }
                    }
                    // Bypass covers a single login result and is reset after every failure.
                    setBypassBlacklist(false);

                    mHotspotQoE.resetQos(this);

                    // && binds tighter than ||. The session is torn down either when the status is
                    // 0 right after a previous status of 1, or when a periodic alive check finds
                    // the status at 6.
                    if (mCurrentStatus == 0 && mPreviousStatus == 1 ||
                        mDoingPeriodicAliveCheck && mCurrentStatus == 6)
                    {
                        if (mVpnControllerPwf != null) {
                            mVpnControllerPwf.vpnDisconnect();
                        }
                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - calling disconnect and session end.  Got a login failed with current status of online.");
                        mHotspot.hotspotDisconnect(false);
                        mHotspot.hotspotSaveState();
                        mSessionReporter.sessionEnded();

                        mSessionReporter.vpnSessionEnd();
                    }

                    // When the status is already 6 or 7, this returns before the status broadcast,
                    // so status 3 is neither stored nor sent. The periodic flag is cleared here
                    // because the reset after the broadcast is skipped on this path.
                    if (mCurrentStatus != 7 && mCurrentStatus != 6) {
                        break;
                    }

                    mDoingPeriodicAliveCheck = false;
                    return;

                case 4: // login successful
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL", s, mContext);
                    }

                    // The portal is recorded only while Wi-Fi is still up. Login success then
                    // continues into the no-login-required handling.
                    if ((CoreUtils.isWifiConnected(mContext, null)) && (s!= null)) {
                        sl.setPortal(s, bssid);
                    }
                    // fall through

                case 3: // no login required
                    setLoggedInToWifi(true);
                    if (isEvalModeEnabled() && action == 3) {
                        EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED", s, mContext);
                    }

                    // check any auto login statement to send to server.
                    try {
                        HotspotAutoCredentialHandler ach =
                                HotspotAutoCredentialHandler.getInstance();
                        ach.handleNetworkUp();
                    } catch (Exception e) {
                        hotspotLogStackTrace("HotspotService", e);
                    }

                    mLoginRunning = false;

                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    // A success that arrives after Wi-Fi dropped becomes status 6. Periodic login
                    // and QoS are stopped and a stale current network is cleared. If the status is
                    // already 6 or 7 it returns without broadcasting, so the same offline state is
                    // not published twice.
                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        hotspotLog("HotspotService", "No longer connected - ignoring");
                        // Possibly dropped off the net so ignore.
                        hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
                        cancelPeriodicLogin();
                        if (mLowCostMode.getOneQosPerSessionEnabled()) {
                            cancelQosTest();
                            setSingleQosRun(false);
                        } else {
                            passiveQosTest();
                        }
                        mDoingPeriodicAliveCheck = false;
                        if (mCurrentSsid != null || mCurrentBssid != null) {
                            hotspotLog("HotspotService", "Missed a disconnect: current SSID/BSSID still set to: " +
                                                 CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
                            setCurrentNetwork(null, null);
                        }
                        status = 6;

                        if (mCurrentStatus != 7 && mCurrentStatus != 6) {
                            break;
                        }

                        return;
                    }

                    // Reached only while Wi-Fi is connected.
                    mHotspot.hotspotSaveState();

                    /* connected, save network state */
                    setCurrentNetwork(ssid, bssid);

                    ScanEntry se = sl.entry(s, bssid);
                    if (s != null) {
                        sl.setLastConnect(s, bssid);
                        hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
                        if (se == null) {
                            hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
                            mHotspotStatistics.addLoginNetwork(s, false);
                        } else {
                            mHotspotStatistics.addLoginNetwork(s, se.isManaged());
                        }
                    }

                    // Periodic login, the QoS stat reset and the connection counter apply only to
                    // a fresh login in active mode with bypass off. Alive-check confirmations and
                    // passive mode leave them alone.
                    if (bypassBlacklist() == false && !mDoingPeriodicAliveCheck && !passiveMode()) {

                        mHotspotQoE.resetQosReportTime(this);
                        mHotspotQoE.resetWiFiStats(this);

                        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                            SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefedit = prefs.edit();
                            prefedit.putInt("wifi-connection-count",
                                    prefs.getInt("wifi-connection-count", 0) + 1);
                            // commit() writes synchronously; the SuppressLint on the method covers
                            // this editor.
                            prefedit.commit();
                        }
                        hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
                        schedulePeriodicLogin();
                    } else {
                        hotspotLog("HotspotService", Log.INFO, String.format("bypassBlacklist=%b, periodicAlive=%b, passiveMode=%b",
                                                                bypassBlacklist(), mDoingPeriodicAliveCheck, passiveMode()));
                        hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
                    }
                    // Once logged in, the network held back for terms acceptance is removed from
                    // the blacklist, and the pending T&C state is cleared just below.
                    if ((mTCSsid != null) && (mTCBssid != null)) {
                        hotspotLog("HotspotService", "Removing " + mTCSsid
                                + "/" + mTCBssid + " from blacklist");
                        deleteFromBlacklist(mTCSsid, mTCBssid);
                    }

                    setTCNetwork(null, null, null, 0);
                    if (!mDoingPeriodicAliveCheck) {
                        // The GPS task runs only for a new connection, not for an alive-check
                        // confirmation.
                        new HotspotLoginGPSTask(bssid).executeWithThread();
                    }
                    hnm.hideTCNotification();

                    status = 1;

                    if (cvnDisabled() == false)
                        handleConnectionHistoryConnectionStateChange(null);

                    if (passiveMode() == false) {
                        int statusOnlineIcon = R.drawable.ds_status_online;
                        String message;
                        String wflMessage = mContext
                                .getString(R.string.ds_wifi_logged_in);
                        String cvnMessage = mContext
                                .getString(R.string.ds_wifi_logged_in_cvn_suffix);
                        String nonCvnMessage = mContext
                                .getString(R.string.ds_wifi_logged_in_non_cvn_suffix);
                        String suffix;

                        // Managed networks get the cvn suffix and icon. Others show the SSID text,
                        // which is "null" when the intent lacked ssid or bssid.
                        if (se != null && se.isManaged()) {

                            statusOnlineIcon = R.drawable.ds_status_online_cvn;
                            suffix = cvnMessage;

                        } else {

                            if (ss != null && !ss.isEmpty()) {
                                suffix = ss;
                            } else {
                                suffix = nonCvnMessage;
                            }
                        }

                        message = String.format(wflMessage, suffix);

                        postServiceNotification(message, statusOnlineIcon,
                                2);
                    }

                    if (s != null) {
                        deleteFromBlacklist(s, bssid);

                        VenueMessage.refreshPostLoginMessage(s, bssid, true, true);

                        // A NullPointerException from analytics is logged and swallowed so the
                        // rest of the success path still runs.
                        HashMap<String, String> haparms = new HashMap<String, String>();
                        haparms.put("ssid", ssid);
                        try {
                            mAnalytics.sendEvent("wifi connected", haparms);
                        } catch (NullPointerException npe) {
                            Hotspot.hotspotLogStackTrace("HotspotService", npe);
                        }
                    }

                    try {
                        mAnalytics.eventsSent();
                        mAliveCheckHeaders = null;
                        HotspotHttp.clearAliveCheckHeaders();
                    } catch (NullPointerException npe) {
                        Hotspot.hotspotLogStackTrace("HotspotService", npe);
                    }

                    if (mVpnControllerPwf != null)
                    {
                        if (getVpnRegistered())
                        {
                            SSID ssidObj = new SSID(ssid);
                            if (isVpnNetworkAllowed(ssidObj, bssid))
                            {
                                if (mVpnControllerPwf.isVpnConnected())
                                {
                                    // With the tunnel already up, a new VPN session is started
                                    // only for a non-periodic login with no session running. This
                                    // covers moving to another access point while the VPN stayed
                                    // connected.
                                    if (!mDoingPeriodicAliveCheck && !mSessionReporter.vpnSessionRunning())
                                    {
                                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState - did we switch bss at a large venue?  Restart vpn session tracking.");
                                        mSessionReporter.vpnSessionStart(System.currentTimeMillis());
                                    }
                                    else
                                    {
                                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState - already connected to vpn.");
                                    }
                                }
                                else
                                {
                                    hotspotLog("HotspotService", Log.INFO, "handleHotspotState - calling vpnConnect() for network " + CoreUtils.unhexString(ssid));

                                    // On API 24 and later, this registers a request for a trusted,
                                    // unrestricted VPN network. The broadcast PendingIntent is
                                    // limited to this package, and request code 0 with
                                    // FLAG_UPDATE_CURRENT reuses the same PendingIntent across
                                    // logins.
                                    if (Build.VERSION.SDK_INT >= 24)
                                    {
                                        Intent _intent = new Intent("com.ixvirio.hotspot.CONNECTIVITY_EVENT_VPN");
                                        _intent.setPackage(mContext.getPackageName());

                                        ConnectivityManager _cm =
                                                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                                        NetworkRequest.Builder _builder = new NetworkRequest.Builder();

                                        _builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                                        _cm.requestNetwork(_builder.build(),
                                                PendingIntent.getBroadcast(mContext, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT));
                                    }

                                    // Records the SSID that triggered the VPN before vpnConnect()
                                    // is called.
                                    setVpnTriggered(ssid);

                                    mVpnControllerPwf.vpnConnect();
                                }
                            }
                            else
                            {
                                // On a network not allowed for VPN, the trigger is cleared and any
                                // tunnel is torn down.
                                setVpnTriggered(null);
                                mVpnControllerPwf.vpnDisconnect();
                            }
                        }
                        else if (getRegState() == 150)
                        {
                            hotspotLog("HotspotService", Log.WARN, "handleHotspotState - WARNING: Attemting to connect to VPN without being registered.  Will retry registration.");

                            Thread t = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // Each missing piece ends the retry with only a log line.
                                        // Registration is attempted only after the account check
                                        // returns 0.
                                        String uname = getAutoSignupUsername();
                                        if (uname == null)
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: no username.");
                                            return;
                                        }
                                        // Built as the stored username followed by the suffix from
                                        // resources.
                                        String email = uname + mContext.getString(R.string.ds_auto_signup_username_suffix);

                                        String password = getAutoSignupPassword();
                                        if (password == null)
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: bad password.");
                                            return;
                                        }

                                        if (mHotspot.hotspotAccountExists(email, password) != 0)
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: user get failed.");
                                            return;
                                        }

                                        if (registerForVpn())
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: successful.");
                                        }
                                        else
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: failed.");
                                        }
                                    }
                                    finally
                                    {
                                        decrementOutstandingThreads("VPN Registration Retry");
                                    }
                                }
                            });

                            // Counted before start(), so the thread's own decrement in its finally
                            // block can never run ahead of this increment.
                            incrementOutstandingThreads("VPN Registration Retry");

                            t.start();
                        }
                    }

                    // The first successful login with no profile database creates it. After that,
                    // each login runs either the lite update or the full profile update.
                    if (HotspotDB.databaseFileExists(this)) {
                        if (mLowCostMode.getLiteProfileUpdateEnabled()) {
                            ProfileUpdate.getInstance().performUpdate(this, mLowCostMode);
                        } else {
                            setProfileUpdate();
                        }
                    } else {
                        HotspotDB.setupDatabase(this);
                    }
                    break;

                case 5: // logout failed
                    // Uses status 3 but keeps the online icon.
                    status = 3;
                    n = R.drawable.ds_status_online;
                    String wlfMessage = mContext
                            .getString(R.string.ds_wifi_logout_failed)
                            + " " + ss;
                    postServiceNotification(wlfMessage, n,
                            2);
                    break;

                // Both logged-out codes post the same text. Code 6 gives status 4 and forgets the
                // current network and QoS state; code 7 gives status 5 and keeps them.
                case 6: // logged out
                    setLoggedInToWifi(false);
                    status = 4;
                    n = R.drawable.ds_status_anim_updating;
                    String wloMessage = mContext
                            .getString(R.string.ds_wifi_logged_out)
                            + " " + ss;
                    postServiceNotification(wloMessage, n,
                            1);
                    setCurrentNetwork(null, null);
                    mHotspotQoE.resetQos(this);
                    break;

                case 7: // logged out
                    setLoggedInToWifi(false);
                    status = 5;
                    n = R.drawable.ds_status_anim_updating;
                    wloMessage = mContext
                            .getString(R.string.ds_wifi_logged_out)
                            + " " + ss;
                    postServiceNotification(wloMessage, n,
                            1);
                    break;

                case 2: // login failed, no account
                    setLoggedInToWifi(false);

                    //evalmode
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT", s, mContext);
                    }

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    n = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
                    if (n == 1 || n == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);
                    } else {
                        // Make sure the upload log required is reset to false by default.
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if (s != null) {
                        mHotspotStatistics.addFailedNetwork(s, bssid,
                                2);
                    }

                    mLoginRunning = false;

                    mDoQoSCheckAtLoginComplete = false;

                    status = 2;

                    // Same lookup as for a login failure: scan list first, then the profile
                    // database, false on unknown security.
                    inProfile = false;

                    if (s != null) {
                        try {
                            ScanEntry entry = sl.entry(s, bssid);
                            if (entry != null) {
                                inProfile = entry.isManaged();
                            } else {
                                inProfile = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e1) {
                            hotspotLog("HotspotService", "Failed to get security info for " + ss);
                        }
                    }

                    // Unlike a plain login failure, periodic login is left untouched when a
                    // disconnect occurred.
                    if (!mDisconnectOccurred) {
                        if (inProfile && !passiveMode()) {
                            hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login");
                            cancelPeriodicLogin();
                        } else {
                            hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
                            schedulePeriodicLogin();
                        }
                    }

                    String wnaMessage;
                    int wnaIcon = R.drawable.ds_status_no_account;

                    wnaMessage = String.format(mContext.getString(
                            R.string.ds_wifi_no_account), ss);

                    postServiceNotification(wnaMessage, wnaIcon,
                            1);

                    // A network with no account is blacklisted whether or not it is managed,
                    // unless bypass is set.
                    if (bypassBlacklist() == false) {
                        hotspotLog("HotspotService", "Black listing because login no account");
                        addToBlacklist(ssid, bssid);
                    }

                    setBypassBlacklist(false);

                    setCurrentNetwork(null, null);
                    mHotspotQoE.resetQos(this);

                    // The session is ended only when the status was 1 at this point.
                    if (mCurrentStatus == 1) {
                        if (mVpnControllerPwf != null) {
                            mVpnControllerPwf.vpnDisconnect();
                        }
                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - calling disconnect and session end.  Got a login no account with current status of online.");
                        mHotspot.hotspotDisconnect(false);
                        mHotspot.hotspotSaveState();
                        mSessionReporter.sessionEnded();

                        mSessionReporter.vpnSessionEnd();
                    }

                    break;

                case 11: // terms and conditions must be accepted
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", s, mContext);
                    }

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");

                    status = 3;
                    mLoginRunning = false;

                    // Before signup completes, a T&C network is only blacklisted, with status 3.
                    // No toast, notification or network disable happens.
                    if (!isSignupComplete(mContext)) {
                        hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
                        addToBlacklist(ssid, bssid);
                        break;
                    }
                    final Bundle b = new Bundle();
                    b.putString("ssid", ssid);
                    b.putString("bssid", bssid);
                    // Shown through mHandler so it runs on that handler's looper thread, which
                    // Toast requires.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String message = selectMessage(R.string.ds_old_wifi_available_check_notice, R.string.ds_wifi_available_check_notice);
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } catch (Throwable t) {
                                Hotspot.hotspotLogStackTrace("HotspotService", t);
                            }
                        }
                    });

                    String rawmsg = _getTC(ss, bssid);
                    if (rawmsg != null) {
                        // The raw text is split on \001: the first token is the message and an
                        // optional second token is the URL. An empty string throws
                        // NoSuchElementException, which is logged, and the bundle then holds only
                        // ssid and bssid.
                        StringTokenizer tok = new StringTokenizer(rawmsg, "\001");
                        String url = null;
                        try {
                            String tcmsg = tok.nextToken();
                            if (tok.hasMoreTokens())
                                url = tok.nextToken();
                            if (tcmsg != null)
                                b.putString("msg", tcmsg);
                            if (url != null) {
                                b.putString("url", url);
                            }
                        } catch (NoSuchElementException e1) {
                            hotspotLog("HotspotService", "invalid message from DNS: " + rawmsg);
                        } catch (Exception e1) {
                            hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e1.toString());
                        }
                    }

                    // Cleared again by setTCNetwork(null, null, null, 0) on a later successful
                    // login.
                    setTCNetwork(ssid, bssid, b, 0);

                    hotspotLog("HotspotService", "Calling postServiceNotification with bundle " + b);
                    int icon = R.drawable.ds_hotspot_terms_icon;

                    String tcMessage = selectMessage(R.string.ds_old_hotspot_tc_notification, R.string.ds_hotspot_tc_notification);
                    hnm.displayTCNotification(tcMessage, s.toString(), icon, b);

                    // A network not yet blacklisted is disabled. One already blacklisted gets a
                    // not-connected notification and the current network is forgotten.
                    if (isInBlacklist(s) == false) {
                        _disableNetwork(ssid, bssid, true);
                    } else {
                        n = R.drawable.ds_status_offline;
                        String wncmessage = mContext
                                .getString(R.string.ds_wifi_not_connected);
                        postServiceNotification(wncmessage, n, 0);
                        setCurrentNetwork(null, null);
                    }
                    break;

                case 10:
                    status = 8;
                    break;

                case 8: // alive check finished
                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    mAliveCheckThread = null;
                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();

                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mAliveCheckTimer = null;
                    }

                    // Status 1 while still connected, with latency measured from mAliveCheckStart:
                    // for a start at 1000 ms and a finish at 1350 ms, alivelatency is 350.
                    // Otherwise status 7 and no latency.
                    WifiInfo wi = mWm.getConnectionInfo();
                    if (CoreUtils.isWifiConnected(mContext, wi)) {
                        status = 1;
                        aliveLatency = System.currentTimeMillis() - mAliveCheckStart;
                    } else {
                        status = 7;
                    }

                    // A network that passes an alive check is taken off the blacklist.
                    if (isCurrentConnectionBlacklisted()) {
                        hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                        deleteFromBlacklist(new SSID(wi), null);
                    }

                    // The online notification is re-posted only when terms are accepted globally,
                    // the mode is active, easywifi is enabled and auto-connect is still on.
                    if (ssid != null && status == 1 &&
                            getGlobalTCAccepted() && !passiveMode() &&
                            mHotspot.hotspotEasywifiNetworkIsEnabled() &&
                            autoConnectEnabled()) {
                        inProfile = false;

                        if (s != null) {
                            try {
                                ScanEntry entry = sl.entry(s, bssid);
                                if (entry != null) {
                                    inProfile = entry.isManaged();
                                } else {
                                    inProfile = isInProfileDb(ssid, bssid);
                                }
                            } catch (SecurityUnknownException e1) {
                                hotspotLog("HotspotService", "Failed to get security info for " + ss);
                            }
                        }

                        int statusOnlineIcon = R.drawable.ds_status_online;
                        String message;
                        String wflMessage = mContext.getString(R.string.ds_wifi_logged_in);
                        String cvnMessage = mContext.getString(R.string.ds_wifi_logged_in_cvn_suffix);
                        String nonCvnMessage = mContext.getString(R.string.ds_wifi_logged_in_non_cvn_suffix);
                        String suffix;

                        if (inProfile) {
                            suffix = cvnMessage;
                            statusOnlineIcon = R.drawable.ds_status_online_cvn;
                        } else {
                            if (ss != null && !ss.isEmpty()) {
                                suffix = ss;
                            } else {
                                suffix = nonCvnMessage;
                            }
                        }

                        message = String.format(wflMessage, suffix);

                        postServiceNotification(message, statusOnlineIcon,
                                2);
                    }

                    try {
                        mAnalytics.eventsSent();
                    } catch (Exception e) {
                        hotspotLog("HotspotService", 6, "Reflection failed for analytics ");
                    }
                    break;

                case 9: // alive test failed
                    setLoggedInToWifi(false);
                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    mAliveCheckThread = null;
                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mAliveCheckTimer = null;
                    }
                    status = 3;
                    // Blacklisted only when no disconnect occurred, Wi-Fi is still connected and
                    // bypass is off.
                    if (mDisconnectOccurred == false) {
                        /*
                         * making sure Wifi still connected in case we missed a
                         * disconnect event
                         */
                        if (CoreUtils.isWifiConnected(mContext, null)
                                && !bypassBlacklist()) {
                            addToBlacklist(ssid, bssid);
                            hotspotLog("HotspotService",
                                    "Adding to blacklist as disconnect occured (TEST_FAILED)");
                        }
                    }
                    break;

                case 102: // network health check successful
                    hotspotLog("HotspotService", Log.INFO, "NetworkHealthCheck attempt successful.");
                    mLoginRunning = false;
                    status = 1;
                    break;

                default:
                    setLoggedInToWifi(false);
                    status = -1;
                    break;
            }

            Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            // Read before the periodic flag is cleared near the end, so receivers can tell whether
            // this event came from a periodic alive check.
            i.putExtra("periodic", mDoingPeriodicAliveCheck);

            // On any status of 1, pending X-Radio scan sequences are cancelled; -1 is the value
            // meaning no sequence is running.
            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);

                boolean external = false;
                if (mHotspotRadioControl.isRadioControlScreenLockingEnabled() && mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
                    hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");
                    mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
                }
                // An external trigger sequence marks this connection as external for the
                // broadcast. A pending connecting response clears both the scanning and the
                // connecting response flags.
                if (mHotspotRadioControl.remainingExternalTriggerScans() != -1) {
                    external = true;
                    hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");
                    mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
                    if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
                        HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
                        HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
                    }
                }
                // The Wi-Fi calling sequence and offload stats apply only to a new connection, not
                // to an alive-check confirmation.
                if (!mDoingPeriodicAliveCheck) {
                    i.putExtra("doWiFiCallingSequence", true);
                    i.putExtra("external", external);

                    updateOffloadStats();
                }

                if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                    if (mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
                        hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");
                        mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
                    }
                }
                if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
                    hotspotLog("HotspotService", "X-Radio Cancelling timeout scan sequence");
                    mHotspotRadioControl.cancelRadioControlScans();
                }
            }

            // The passive mode report ends when an alive check finishes or fails.
            if (action == 8 || action == 9) {
                mDoingPassiveModeReport = false;
            }

            // Stored before the auto-signup check and before the broadcast is sent.
            setCurrentStatus(status);

            if (status == 1 || status == 7) {
                checkAutoSignup();
            }

            // Looked up from the current network as it stands after the switch. Events that
            // cleared it (2, 6, and the offline branch of 3 and 4) therefore report not managed.
            boolean isManaged = false;
            if (mCurrentSsid != null && mCurrentBssid != null) {
                try {
                    ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
                    if (se != null) {
                        isManaged = se.isManaged();
                    } else {
                        isManaged = isInProfileDb(mCurrentSsid, mCurrentBssid);
                    }
                    hotspotLog("HotspotService", Log.INFO, String.format("handleHotspotState() - wifi %s, %s is %s.", mCurrentSsid, mCurrentBssid, isManaged?"managed":"not managed"));
                } catch (SecurityUnknownException e) {
                    hotspotLog("HotspotService", "SecurityUnknownException from " + mCurrentSsid + "/" + mCurrentBssid);
                }
            }

            // QoS starts only for fresh logins (3 or 4) on managed networks: one passive test when
            // one-per-session is on, otherwise periodic active tests.
            if (mDoingPeriodicAliveCheck == false && isManaged == true        && (action == 4 || action == 3)) {
                if (mLowCostMode.getOneQosPerSessionEnabled()) {
                    hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - scheduling one (passive) QoS");

                    singleQosTest(false);
                }
                else {
                    hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - scheduling periodic (active) QoS");

                    activeQosTest();
                }
            }

            i.putExtra("status", status);
            i.putExtra("manualconnect", manualConnect());
            i.putExtra("passive", passiveMode());

            if (mCurrentSsid != null) {
                i.putExtra("ssid", mCurrentSsid);
            }
            if (mCurrentBssid != null) {
                i.putExtra("bssid", mCurrentBssid);
            }

            // The cvn extra is added only for login events while a current network is set.
            if (mCurrentSsid != null && mCurrentBssid != null &&
                    (action == 4 || action == 3)) {
                i.putExtra("cvn", isManaged);
            }

            // Present only when action 8 found Wi-Fi still connected.
            if (aliveLatency > -1) {
                i.putExtra("alivelatency", aliveLatency);
            }

            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);
            }

            // Sticky, so receivers registered later still get the last status.
            mContext.sendStickyBroadcast(i);

            final StringBuilder sb = new StringBuilder(256);

            sb.append("Hotspot Status - ");

            HotspotUtil.printIntentExtras(i, sb);

            hotspotLog("HotspotService", Log.INFO, sb.toString());

            // Cleared only after the broadcast and the QoS decision, since both read the flag for
            // this same event.
            switch (action) {

                case 1:
                case 3:
                case 4:
                case 11:
                case 101:
                case 102:
                    mDoingPeriodicAliveCheck = false;
                    break;
            }

            verifyProfileDb();
        } catch (Exception e) {
            hotspotLog("HotspotService", "Exception in handleHotspotState: " + e.toString());
            hotspotLogStackTrace("HotspotService", e);
            // If handling fails for any action other than a login start or a health check start
            // while the status is still 0, the status is reset to -1. That way the published state
            // does not stay at "logging in" after the handler stopped part way.
            if (action != 0    &&
                action != 100 &&
                mCurrentStatus == 0) {
                setCurrentStatus(-1);
            }
        } finally {
            // For every action except 0, 6, 10 and 100, this decrements the outstanding-thread
            // count and finishes the pending login job. Because it sits in finally, it runs on
            // every exit: the early returns inside the switch, the auto-connect return and a
            // caught exception. A new action code has to be placed on the right side of this list.
            if (action != 0 && action != 6 && action != 10 && action != 100) {
                try {
                    decrementOutstandingThreads("handleHotspotState - " + action);
                    checkServiceThread();
                    if(mLoginJobService != null) {
                        mLoginJobService.jobFinished(1);
                        mLoginJobService = null;
                    }
                } catch(Exception e) {
                    hotspotLogStackTrace("HotspotService", e);
                }
            }
        }
    }

}
