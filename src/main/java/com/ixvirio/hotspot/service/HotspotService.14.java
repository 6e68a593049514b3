package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    private HotspotSessionReporter mSessionReporter;

    private static Context mContext = null;

    private Hotspot mHotspot = null;

    private VpnControllerPwf mVpnControllerPwf = null;
    private boolean mServiceReady = false;

    private int EWFN_CPID;

    private WiFiManager mWm = null;

    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

    // Keep track of various portions of our program that have worker threads
    // running
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    static private int mCurrentStatus = -1;

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;

    private boolean mEvalModeAvailable = false;

    private HotspotPolicy mHotspotPolicy = null;
    private LowCostMode mLowCostMode = null;

    @SuppressLint("CommitPrefEdits")
    private void registrationStateChanged(String registerState, boolean isRegisterThread) {
        Intent ntnt = null;

        Hotspot.hotspotLog("HotspotService", "Now Registered: " + registerState);

        final SharedPreferences sharedPreferences = getSharedPreferences("hotspot",
                MODE_PRIVATE);

        SharedPreferences.Editor prefedit;
        prefedit = sharedPreferences.edit();
        // The status is committed before any branch runs, so it is stored even for null and for
        // states handled by none of the branches.
        saveString(prefedit, "registration-status", registerState);
        prefedit.commit();

        try {
            // A null state is treated as unregistered only while blackhole avoidance is running
            // and its state is neither inactive nor idle. In every other case null leaves the
            // flags untouched and sends no broadcast.
            if (registerState == null) {
                Blackhole bh = Blackhole.getInstance();
                if (bh.isBlackholeAvoidanceRunning()) {
                    com.ixvirio.hotspot.bha.state.State is = bh.getContext().getBlackholeState();

                    if (!(is.isInactive() || is.isIdle())) {
                        mSessionReporter.setRegistration(false);
                        setSignupComplete(false);
                        setVpnRegistered(false);
                        finishSignup(false);
                        return;
                    }
                }
            }

            if (registerState == null) {
                // No longer registered
                return;
            } else if (registerState.equals("complete")) {
                ntnt = processCompleteRegistrationState();
            } else if (registerState.equals("unknown")) {
                mSessionReporter.setRegistration(false);
                ntnt = new Intent("com.ixvirio.hotspot.deviceUnregistered");
                setSignupComplete(false);
                setVpnRegistered(false);
                finishSignup(false);
            } else if (registerState.equals("pending")) {
                mSessionReporter.setRegistration(false);
                // Don't attempt auto sign up if TCs not accepted
                if (!getGlobalTCAccepted()) {
                    Hotspot.hotspotLog("HotspotService",
                            "doAutoSignup: EULA not accepted, stop at pending");
                    finishSignup(false);
                    return;
                }

                // If another app holds the active SDK role, this service marks itself not ready
                // and does not sign up.
                if (!checkAndUpdateActiveApp()) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO,
                            "doAutoSignup - We are not active SDK.  " +
                            "Switching to service not ready.");
                    mServiceReady = false;
                    finishSignup(false);
                    return;
                } else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO,
                            "doAutoSignup - Claimed self as active SDK.");
                }

                // Automatically sign up for this device
                String username = getAutoSignupUsername();
                if (username == null) {
                    Hotspot.hotspotLog("HotspotService",
                            "doAutoSignup: bad username");
                    finishSignup(false);
                    return;
                }

                String safetynetUsername = username + mContext.getString(R.string.ds_auto_signup_username_suffix);

                final String password = getAutoSignupPassword();
                if (password == null) {
                    Hotspot.hotspotLog("HotspotService",
                            "doAutoSignup: bad password");
                    finishSignup(false);
                    return;
                }

                Hotspot.hotspotLog("HotspotService",
                        "doAccountSetup - registration pending - resume account setup");
                // A non-zero result from hotspotAccountExists is taken to mean the account is
                // missing, so only then is it created. Zero skips creation and reuses the existing
                // account with the same password.
                if (mHotspot.hotspotAccountExists(safetynetUsername, password) != 0) {
                    if (mHotspot.hotspotAccountCreate(safetynetUsername,
                            password, false) != 0) {
                        Hotspot.hotspotLog("HotspotService",
                                "createNewAccount failure");
                        // Give up
                        finishSignup(false);
                        return;
                    }
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
                if (!mHotspot.hotspotAccountAddDevice()) {
                    Hotspot.hotspotLog("HotspotService",
                            "addDeviceToAccount failure");
                    // Give up
                    finishSignup(false);
                    return;
                }
                Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");

                // The easywifi network is enabled unless policy disables CVN. Failure aborts
                // sign-up, unlike the VPN step below.
                if (!cvnDisabled()) {
                    if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
                        Hotspot.hotspotLog("HotspotService",
                                "enableEasywifiForAccount failure");
                        // Give up
                        finishSignup(false);
                        return;
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
                }

                // VPN registration is optional. Its failure is logged and sign-up continues.
                if (mVpnControllerPwf != null) {
                    if (!registerForVpn()) {
                        Hotspot.hotspotLog("HotspotService", Log.WARN,
                            "Vpn registration failed but we'll continue.");
                    }
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");

                doHotspotRegister(getRegState());

                Hotspot.hotspotLog("HotspotService", Log.INFO,
                        "registrationStateChanged() - Resetting stats calculator.  Resetting session stats.");

                setSignupComplete(true);
                mSessionReporter.resetStats();

                boolean isSecure = false;
                try {
                    isSecure = isCurrentConnectionSecure();
                } catch (SecurityUnknownException ex) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
                }
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, new SSID(mCurrentSsid, mCurrentBssid, isSecure),
                        isSecure, false, isMobile4G(mContext));

                // The connected notification is skipped when mCurrentStatus is 1 or 7.
                if (mCurrentStatus != 1 && mCurrentStatus != 7) {
                    WifiInfo wallInfo = mWm.getConnectionInfo();
                    // show connected notification, but not in low cost mode
                    // with login for non-managed networks disabled
                    if (CoreUtils.isWifiConnected(mContext, wallInfo) && !mLowCostMode.getLoginForNonManagedDisabled()) {
                        setHotspotLogin("Account Setup");
                    }
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");
                // At this point phone number is valid and account setup
                String phonenumber = getPhoneNumber();
                if (phonenumber != null) {
                    final SharedPreferences sps = getSharedPreferences(
                            "hotspotservice", MODE_PRIVATE);
                    SharedPreferences.Editor spe = sps.edit();
                    // Only the MD5 of the phone number is stored, not the number itself.
                    spe.putString("pnhash", CoreUtils.md5(phonenumber));
                    spe.commit();
                }

                ntnt = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
                ntnt.putExtra("status", true);

                // Only start the profile database download once wifi is connected
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    final HotspotNotificationManager notifyManager = HotspotNotificationManager.getInstance();
                    {
                        String message;
                        int icon;

                        message = mContext
                                .getString(R.string.ds_wifi_not_connected);
                        icon = R.drawable.ds_status_offline;

                        postServiceNotification(message, icon, 0);
                    }
                    notifyManager.hideTCNotification();
                    if (!persistentPostLoginMessages()) {
                        notifyManager.hidePostLoginNotification();
                    }
                } else if (!HotspotDB.databaseFileExists(this)) {
                    // Kick off a DB Download to get things rolling
                    Hotspot.hotspotLog("HotspotService",
                            "doAccountSetup: starting profile database download");
                    HotspotDB.setupDatabase(this);
                }

                final HotspotAutoCredentialHandler ach =
                        HotspotAutoCredentialHandler.getInstance();
                ach.handleInitialSetup();

                // Go ahead and kick off a profile check
                Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");
                try {
                    // Failures of the profile check are logged, so the completion broadcast below
                    // is still sent.
                    doDbUpdateCheck();
                } catch (Exception e) {
                    Hotspot.hotspotLogStackTrace("HotspotService", e);
                }
            }

            if (ntnt != null) {
                // Setting the package limits the broadcast to this app.
                ntnt.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(ntnt);
            }
        } finally {
            // Every early return above still passes through here. The thread count is therefore
            // released exactly once per register thread, whatever branch ends the call.
            if (isRegisterThread) {
                decrementOutstandingThreads("Hotspot Register");
            }
        }
    }

    public void incrementOutstandingThreads(String reason) {
        try {
            // getAndIncrement returns the value before the increment. If that was already
            // negative, the counter is reset to 1 so this caller is still counted. For example, a
            // previous value of -2 becomes 1, not -1.
            if (mOutstandingThreads.getAndIncrement() < 0) {
                throw new Exception("Outstanding threads was negative");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
            mOutstandingThreads.set(1);
        }
        Hotspot.hotspotLog("HotspotService", Log.INFO,
                "Thread increment from: " + reason + ", now = " + mOutstandingThreads);
    }

    public void decrementOutstandingThreads(String reason) {
        try {
            // A result below zero means more decrements than increments. The count is clamped to 0
            // rather than left negative.
            if (mOutstandingThreads.decrementAndGet() < 0) {
                throw new Exception("Outstanding threads negative");
            }
            Hotspot.hotspotLog("HotspotService", Log.INFO,
                "Thread decrement from: " + reason + ", now = " + mOutstandingThreads.get());
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
            mOutstandingThreads.set(0);
            Hotspot.hotspotLog("HotspotService", Log.WARN,
                "Thread decrement from: " + reason + ", forced to zero");
        } finally {
            // This runs even when the count was clamped, so anything waiting on the count is woken
            // on every decrement.
            signalWaitObject();
        }
    }

    public String getSig() {
        // Returns null until mHotspot is set.
        return (mHotspot == null) ? null : mHotspot.hotspotGetSig();
    }

    private boolean registerForVpn() {
        Hotspot.hotspotLog("HotspotService", Log.INFO, "doAccountSetup 3(b) - VPN");
        boolean registered = false;
        String userCode = mHotspot.hotspotGetUserCode();

        // Attempt to add vpn credentials to the account
        if (userCode == null) {
            Hotspot.hotspotLog("HotspotService", Log.WARN,
                "registerForVpn - hotspotGetUserCode failed.");
        } else {
            // The username is the MD5 sum of the user code appended with
            // a specific string
            String vpnUsername = generateVPNUsername(userCode);
            String vpnPassword = generateVPNPassword();

            String vpnEncodedUsername = null;
            try {
                vpnEncodedUsername = URLEncoder.encode(vpnUsername,
                    "UTF-8");
            } catch (Exception ex) {
                Hotspot.hotspotLogStackTrace("HotspotService", ex);
            }

            // registerForVpn
            if (!mHotspot.hotspotAccountAddVpn(vpnEncodedUsername, vpnPassword)) {
                Hotspot.hotspotLog("HotspotService", Log.WARN,
                        "registerForVpn - hotspotAccountAddVpn failed.");
            } else {
                // Save our credentials for a later date
                if (!mVpnControllerPwf.saveVpnCredentials(vpnUsername, vpnPassword)) {
                    Hotspot.hotspotLog("HotspotService", Log.WARN,
                        "registerForVpn - failed to save credentials.");
                } else {
                    // True only when the account accepted the credentials and they were also saved
                    // locally.
                    registered = true;
                    // This will allow us to indicate that we can bring up the
                    // VPN since we have registered a VPN account
                    setVpnRegistered(true);
                }
            }
        }

        return registered;
    }

    // Generate a username based on our user code
    private String generateVPNUsername(String userCode) {
        return CoreUtils.md5(userCode) + "@safetynet.lan";
    }

    private String generateVPNPassword() {
        // Password is a random number
        long l = HotspotUtil.generateRandom(12);
        return Long.toString(l);
    }

    private boolean isVpnNetworkAllowed(SSID ssid, String bssid) throws SecurityUnknownException {
        String networkTypeStr = getVpnPolicyNetworkType();

        Hotspot.hotspotLog("HotspotService", "networkTypeStr = " + networkTypeStr);

        // Policy values must match exactly. Any other value denies the network. "cvn-initiated"
        // passes true as the extra argument of isConnectedSsidManaged.
        return (
            // If it's all, we don't care, allow it
            networkTypeStr.equals("all") ||
            // If it's managed, we need to check the profile database
            (networkTypeStr.equals("cvn") && isConnectedSsidManaged(ssid, bssid)) ||
            // If it's open, makes sure the current network selected isn't
            // secure
            (networkTypeStr.equals("open") && !isSecure(ssid, bssid)) ||
            // If it's open or cvn, then either we're open, or we're managed
            (networkTypeStr.equals("open-or-cvn") && (!isSecure(ssid, bssid) || isConnectedSsidManaged(ssid, bssid))) ||
            // If its cvn-initiated, then  make sure currently
            // connected network is in the white list
            (networkTypeStr.equals("cvn-initiated") && isConnectedSsidManaged(ssid, bssid, true))
        );
    }

    private boolean isVpnPolicyEnabled() {
        return mHotspotPolicy.getValueBoolean("safetynet-enabled");
    }

    /**
     * Specifies whether the current client instance supports EvalMode or not.
     * EvalMode is not supported if EvalProvider is not found in the classpath.
     *
     * @return whether EvalMode is supported or not.
     */
    public boolean isEvalModeSupported() {
        try {
            // Only the presence of the class is checked. If loading fails, EvalMode is reported as
            // unsupported rather than failing.
            Class.forName("com.ixvirio.evalmode.EvalProvider");
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "This client does not support EvalMode.");
            return false;
        }
    }

    /**
     * Specifies whether EvalMode is enabled or not. EvalMode must be available and
     * enabled by policy. The user must also accept the terms and condition of the
     * app.
     *
     * @return whether EvalMode is enabled or not.
     */
    public boolean isEvalModeEnabled() {
        final boolean termsAccepted = getGlobalTCAccepted();
        // All three conditions are required: the availability flag, the "eval-mode-on" policy and
        // accepted terms.
        return mEvalModeAvailable && mHotspotPolicy.getValueBoolean("eval-mode-on")
                && termsAccepted;
    }

    private String getVpnPolicyNetworkType() {
        return mHotspotPolicy.getValueString("safetynet-network-type");
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnTriggered(String valueString) {
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
            "hotspotservice",
            Context.MODE_PRIVATE);

        // commit() writes synchronously, so a following getVpnTriggered sees the value. The same
        // "hotspotservice" file also holds "pnhash".
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putString("vpn-triggered-current-session", valueString);
        spEditor.commit();
    }

    private String getVpnTriggered() {
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
            "hotspotservice",
            Context.MODE_PRIVATE);

        return sharedPreferences.getString("vpn-triggered-current-session", null);
    }

    public int getEWFNCPID() {
        return EWFN_CPID;
    }

    public boolean isInProfileDb(String ssid, String bssid) throws SecurityUnknownException {
        Hotspot.hotspotLog("HotspotService", "Warning: Calling isInProfileDb(String,String) with string SSID");
        // The carrier-preferred check here uses the raw string. The SSID overload called first
        // already checks it with the SSID object.
        return isInProfileDb(new SSID(ssid), bssid) || getInstance().isCarrierPreferred(ssid);
    }

    public final boolean isInCvn(SSID ssid, boolean isSecure) {
        boolean isInCvn = false;
        // An invalid SSID, or any exception during the lookup, yields false instead of
        // propagating.
        if (ssid.isValid()) {
            try {
                isInCvn = getInstance().isInProfileDb(ssid, isSecure) ||
                        getInstance().isCarrierPreferred(ssid);
            } catch (Exception ex) {
                // Treat lookup errors as not in CVN
            }
        }

        return isInCvn;
    }

    public boolean isInProfileDb(SSID ssid) throws SecurityUnknownException {
        // A security flag already on the SSID is used directly. Otherwise security is looked up by
        // BSSID, which may throw SecurityUnknownException.
        if (!ssid.isValid()) {
            return false;
        } else if (ssid.secure() != null) {
            return isInProfileDb(ssid, ssid.secure());
        } else {
            return isInProfileDb(ssid, ssid.getBssid());
        }
    }

    public boolean isInProfileDb(SSID ssid, String bssid)
            throws SecurityUnknownException {
        boolean isInDb = false;
        if (ssid.isValid()) {
            boolean isSecure = isSecure(ssid, bssid);
            isInDb = isInProfileDb(ssid, isSecure) ||
                    isCarrierPreferred(ssid);
        }

        return isInDb;
    }

    private boolean isInProfileDb(String origssid) {
        return isInProfileDb(origssid, false);
    }

    boolean isInProfileDb(String origssid, boolean isSecure) {
        Hotspot.hotspotLog("HotspotService", "Warning: isInProfileDb(String,boolean) called with String ssid");
        return isInProfileDb(new SSID(origssid), isSecure);
    }

    /**
     * Returns false while a profile update is running instead of reading the database mid-update.
     * The database is always closed once it has been opened.
     */
    private boolean isInProfileDb(SSID ssid, boolean isSecure) {
        boolean returnVal = false;

        if (ssid.isValid()) {
            if (mProfileUpdateRunning.get()) {
                Hotspot.hotspotLog("HotspotService", "profile database is unavailable");
            } else {
                HotspotDB hdb = openHotspotDB();
                if (hdb != null) {
                    try {
                        HotspotProfile prof = getProfile(hdb, ssid, isSecure);
                        // Order matters. A missing profile is never a match. If easywifi is
                        // enabled, any profile matches. An easywifi CPID with easywifi disabled
                        // does not match. Any other non-zero CPID matches. CPID 0 matches only
                        // when the profile came from the external database.
                        if (prof == null) {
                            // Not in DB (or DB is broken)
                        } else if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
                            // Easywifi network enabled
                            returnVal = true;
                        } else if (prof.cpid == EWFN_CPID) {
                            // CPID is easywifi, but easywifi is disabled
                        } else if (prof.cpid != 0) {
                            returnVal = true;
                        } else if (hdb.usingExternal()) {
                            // Profile comes from the external database
                            returnVal = true;
                        }
                    } catch(Exception e) {
                        Hotspot.hotspotLog("HotspotService", "isInProfileDb(" + ssid.toString() + ", " + isSecure + "): " + e);
                    } finally {
                        hdb.dbClose();
                    }
                }
            }
        }

        return returnVal;
    }

    private void reconnect() {
        // Each call uses its own Timer, which is cancelled after its single run so its thread
        // ends. The count is raised here and lowered in the task's finally, 1000 ms later.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
                    mWm.reconnect();
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService",
                        "Exception issuing reconnect: "
                            + e.toString());
                } finally {
                    // Clean up
                    timer.cancel();
                    decrementOutstandingThreads("Reconnect");
                }
            }
        }, 1000);

        incrementOutstandingThreads("Reconnect");
    }

    public void addToBlacklist(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotService", "Warning: deprecated addToBlacklist(String,String) called");
        addToBlacklist(new SSID(ssid), bssid);
    }

    public void addToBlacklist(SSID ssid, String bssid) {
        // Invalid SSIDs and passive mode leave both the blacklist and the configured networks
        // untouched.
        if (!ssid.isValid() || passiveMode()) {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "Not blacklisting " + ssid);
            return;
        }

        boolean secure = false;

        // Without a BSSID, or when security can't be determined, the network is treated as open
        // for both the blacklist entry and the removal.
        if (bssid != null) {
            try {
                secure = isSecure(ssid, bssid);
            } catch (SecurityUnknownException ex) {
                Hotspot.hotspotLog("HotspotService", "Unable to determine security for addToBlacklist, assuming open");
                secure = false;
            }
        } else {
            Hotspot.hotspotLog("HotspotService",
                    "No BSSID provided, assuming SSID blacklist is for open");
            secure = false;
        }

        // This changes the caller's SSID object, not a copy.
        ssid.setSecurity(secure);

        final ScanList scanList = getScanList();
        try {
            Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid.toString() + " " + bssid);
            String hexSSID = ssid.getString();
            // Permanently blacklisted networks skip the blacklist update but are still removed
            // below.
            if (isInPermanentBlacklist(ssid) || isInPermanentBlacklist(ssid, bssid)) {
                Hotspot.hotspotLog("HotspotService",
                        "addToBlacklist for permanently blacklisted ssid, continue removal");
            } else {
                // Manually connected networks and networks outside the
                // profile database are not blacklisted
                if (manualConnect()
                        || (!isInProfileDb(hexSSID, secure) && !isCarrierPreferred(hexSSID))) {
                    if (secure) {
                        Hotspot.hotspotLog("HotspotService", "Not blacklisting network");
                    }

                    if (manualConnect()) {
                        Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
                    }

                    return;
                }

                scanList.setBlacklisted(ssid, bssid);
                Hotspot.hotspotLog("HotspotService", "addToBlacklist: after sl.setBlacklisted");
            }
        } catch (Exception e) {
            // Catch so that the network still gets removed below
            Hotspot.hotspotLog("HotspotService", "addToBlacklist: exception: " + e.toString());
        }

        // This is reached after a permanent-blacklist hit, a normal blacklist update, or an
        // exception in the block above.
        removeNetwork(ssid, secure);

        if (isEvalModeEnabled()) {
            Hotspot.hotspotLog("HotspotService", "adding BLACKLISTING_HS to eval mode");
            EvalModeManager.processFeatureAction("BLACKLISTING_HS", ssid, mContext);
        }
    }

    private int getSecurity(WifiConfiguration config) {
        int security;
        // PSK is tested first, so a configuration allowing both PSK and EAP reports 4. WEP is
        // detected only from key slot 0.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            security = 4;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            security = 2;
        } else if (config.wepKeys[0] != null) {
            security = 1;
        } else {
            security = 0;
        }
        return security;
    }

    private boolean isSecureFromSystemService() throws SecurityUnknownException {
        return isSecureFromSystemService(null);
    }

    private boolean isSecureFromSystemService(String ssidString) throws SecurityUnknownException {


        try {
            Hotspot.hotspotLog("HotspotService",
                            "Trying to get current network from System Service WiFi manager");
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (ssidString == null) {
                WifiInfo wi = wm.getConnectionInfo();
                ssidString = getCurrentSsid(wi).toString();
            }
            Hotspot.hotspotLog("HotspotService", "Searching for ssid " + ssidString);

            List<WifiConfiguration> lwc = wm.getConfiguredNetworks();
            if (lwc != null) {
                // Configured networks are checked before scan results. The first configured entry
                // whose unquoted SSID matches decides the answer.
                for (WifiConfiguration wc : lwc) { // For each configured network
                    String bhs = SSID.removeQuotes(wc.SSID);
                    if (bhs.equals(ssidString)) {
                        return isSecureConfiguration(wc);
                    }
                }
            }

            // Scan results need location permission on newer platforms
            if (haveLocationPermission() || Build.VERSION.SDK_INT <= 22) {
                List<ScanResult> lsr = wm.getScanResults();
                if (lsr != null) {
                    for (ScanResult sr : lsr) {
		    	String bhs = SSID.removeQuotes(sr.SSID);
			Hotspot.hotspotLog("HotspotService", "scan list ssid \'" + bhs + "\'");
                        if (bhs.equals(ssidString)) {
                            try {
                                Hotspot.hotspotLog("HotspotService", sr.capabilities);
                                // These are plain substring checks on the capabilities string,
                                // tried in the order PSK, EAP, WEP. Anything else counts as open.
                                if (sr.capabilities.contains("PSK")) {
                                    //
                                    // Probably WPA[2] with PSK Auth
                                    //
                                    hotspotLogExt("HotspotService", bhs + " is secure - WPA[2]/PSK");
                                    return true;
                                } else if (sr.capabilities.contains("EAP")) {
                                    //
                                    // EAP Auth - One X
                                    //
                                    hotspotLogExt("HotspotService", bhs + " is secure - EAP");
                                    return true;
                                } else if (sr.capabilities.contains("WEP")) {
                                    hotspotLogExt("HotspotService", bhs + " is secure - WEP");
                                    return true;
                                }
                                //
                                // Return open network
                                //
                                hotspotLogExt("HotspotService", "Insecure");
                                return false;
                            } finally {
                                ScanList sl = getScanList();
                                sl.update(lsr);
                            }
                        }
		    } //for
                }
                Hotspot.hotspotLog("HotspotService", "The ssid \'" + ssidString + "\' not in list");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService",
                    "Exception in isSecureFromSystemService: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        // There is no path that reports "not found" as open. Every miss or error ends in
        // SecurityUnknownException.
        throw new SecurityUnknownException();
    }

    private void hotspotLogExt(String tag, String message) {
        ServiceHealthCheck.FileDescriptorCounter ssi = ServiceHealthCheck.FileDescriptorCounter.countFiles();
        // -1 is logged when the file descriptor count isn't available.
        Hotspot.hotspotLogExt(tag, message, ssi == null ? -1 : ssi.getCount());
    }

 }
