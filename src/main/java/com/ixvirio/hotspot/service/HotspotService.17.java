package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import java.util.ArrayList;
import java.util.List;

/**
 * This service receives intents requesting actions.
 * 
 */

public class HotspotService extends Service {

    /**
     * Static context used by most of the preference accessors. Those accessors fail, and log,
     * while it is unset.
     */
    private static Context mContext = null;

    /**
     * Static, so the value is shared by every instance of the service within the process.
     */
    private static int mCurrentStatus = -1; /* current status */
    private static int mPreviousStatus = -1; /* previous status */

    private Hotspot mHotspot = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;

    private boolean mServiceReady = false;    
    private boolean mInitialQoSTest = false;   

    /** controls the wifi radio */
    private WiFiManager mWm = null;

    /** Assess quality of currently associated network */
    private HotspotQoE mHotspotQoE = null;

    /** used to clear the failed AP list */
    private boolean mClearBlacklist = false;

    /** identifies the current network */
    private String mCurrentSsid = null;
    /**
     * Stored together with mCurrentSsid and persisted under "current-bssid".
     */
    private String mCurrentBssid = null;

    /** location BSSID, persisted in preferences */
    private String mLocationBssid = null;

    /** Current (incomplete) terms and conditions agreement */
    private String mTCSsid = null;
    /**
     * A pending agreement exists only while both mTCSsid and this field are set.
     */
    private String mTCBssid = null;
    private Bundle mTCBundle = null;
    /**
     * Number of consecutive scans in which the pending agreement network was not seen.
     */
    private int mTCScanStrikes = 0;

    /** Aggregate stats reporting thread */
    private Thread mReportThread = null;

    /** Post login round trip supplemental information */
    HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();

    /** Core stack policy control */
    private HotspotPolicy mHotspotPolicy = null;

    /**
     * Schedule active QOS test on current network.
     */
    public void activeQosTest() {
        try {
            Hotspot.hotspotLog("HotspotService", "switching to active QoE");
            mHotspotQoE.setActive();
            mHotspotQoE.resetQosFailures(this);
            if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                schedulePeriodicQosTest();
            }
            // Switching to continuous active testing drops any pending run-once request.
            setSingleQosRun(false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in activeQosTest: " + e.toString());
        }
    }

    /**
     * Schedule passive QOS test on current network.
     */
    public void passiveQosTest() {
        try {
            Hotspot.hotspotLog("HotspotService", "switching to passive QoE");
            mHotspotQoE.setPassive();
            mHotspotQoE.resetQosFailures(this);
            if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                schedulePeriodicQosTest();
            }
            setSingleQosRun(false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in passiveQosTest: " + e.toString());
        }
    }

    /**
     * Schedule one QOS test on current network.
     */
    public void singleQosTest() {
        singleQosTest(false);
    }

    /**
     * Schedule one QOS test on current network.
     * 
     * @param active <code>true</code> if Qos test is active type
     */
    public void singleQosTest(boolean active) {
        try {
            // A second single test request, made while the flag from the first is still set,
            // cancels the periodic QoS task instead of scheduling another one.
            if (singleQosTestRun()) {
                Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
                cancelQosTest();
            } else {
                Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
                if (active) {
                    mHotspotQoE.setActive();
                } else {
                    mHotspotQoE.setPassive();
                }
                mHotspotQoE.resetQosFailures(this);
                // The periodic task is scheduled only if none exists, so repeated requests do not
                // stack duplicate tasks.
                if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                    schedulePeriodicQosTest();
                }
                // The run-once flag is persisted, so it survives a service restart. activeQosTest
                // and passiveQosTest clear it again.
                setSingleQosRun(true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in singleQosTest: " + e.toString());
        }
    }

    /**
     * Record if QOS test must be run once flag
     * 
     * @param state <code>true</code> to set the flag or <code>false</code> to
     *            reset it
     */
    @SuppressLint("CommitPrefEdits")
    private void setSingleQosRun(boolean state) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean("single-qos", state);
        // commit() writes synchronously, so a read right after this sees the new value.
        prefedit.commit();
    }

    /**
     * Get flag indicating if QoE test must be run once.
     * 
     * @return <code>true</code> if the flag is set, <code>false</code>
     *         otherwise.
     */
    public boolean singleQosTestRun() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        return prefs.getBoolean("single-qos", false);
    }

    /**
     * Cancel all QoE periodic scheduled tasks.
     */
    public void cancelQosTest() {
        try {
            Hotspot.hotspotLog("HotspotService", "canceling qos test");
            // Failures are reset after cancelling, so a later schedule starts from a clean count.
            mHotspotScheduler.cancelScheduleItem(HotspotPeriodicQOSTask.TYPE);
            // also clear out failures
            mHotspotQoE.resetQosFailures(this);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in cancelQosTest: " + e.toString());
        }
    }

    /**
     * Reset all external trigger scan counters and cancel radio control scans.
     */
    private void resetScanCounters() {
        try {
            // -1 is the value resetState also uses for these counters.
            mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
            mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
            mHotspotRadioControl.setInitialExternalTriggerScans(-1);
            mHotspotRadioControl.cancelRadioControlScans();
            mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in resetScanCounters: " + e.toString());
        }
    }

    /**
     * Record the current network.
     * 
     * @param ssid current network SSID
     * @param bssid current network BSSID
     */
    @SuppressLint("CommitPrefEdits")
    private void setCurrentNetwork(String ssid, String bssid) {
        try {
            mCurrentSsid = ssid;
            mCurrentBssid = bssid;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            saveString(spe, "current-ssid", mCurrentSsid);
            saveString(spe, "current-bssid", mCurrentBssid);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setCurrentNetwork: " + e.toString());
        }
    }

    /**
     * Restore last recorded current network.
     */
    private void restoreCurrentNetwork() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // Missing keys restore as null, the same values resetState writes.
            mCurrentSsid = sp.getString("current-ssid", null);
            mCurrentBssid = sp.getString("current-bssid", null);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreCurrentNetwork: " + e.toString());
            mCurrentSsid = null;
            mCurrentBssid = null;
        }
    }

    /**
     * Get current network with incomplete terms and conditions agreement.
     * 
     * @return SSID associated with current pending terms and conditions
     *         agreement or <code>null</code>.
     */
    public SSID getTCSsid() {
        // Returns null unless both parts of the pending agreement are known.
        return (mTCSsid != null && mTCBssid != null ? new SSID(mTCSsid, mTCBssid) : null);
    }

    /**
     * Record current network with incomplete terms and conditions agreement.
     * Saved so it can be restored between service startups.
     * 
     * @param ssid network SSID
     * @param bssid network BSSID
     * @param bundle bundle with network state
     * @param scanStrikes number of consecutive misses during scan
     */
    @SuppressLint("CommitPrefEdits")
    final void setTCNetwork(String ssid, String bssid, Bundle bundle, int scanStrikes) {
        try {
            mTCSsid = ssid;
            mTCBssid = bssid;
            mTCBundle = bundle;
            mTCScanStrikes = scanStrikes;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            saveString(spe, "tc-ssid", mTCSsid);
            saveString(spe, "tc-bssid", mTCBssid);
            // Consecutive scan misses are persisted with the network, so the count continues
            // across service restarts.
            spe.putInt("tc-scan-strikes", mTCScanStrikes);
            // With no bundle, the stored msg and url are removed, so a later restore cannot attach
            // text from an earlier agreement.
            if (bundle != null) {
                saveString(spe, "tc-msg", bundle.getString("msg"));
                saveString(spe, "tc-url", bundle.getString("url"));
            } else {
                spe.remove("tc-msg");
                spe.remove("tc-url");
            }
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setTCNetwork: " + e.toString());
        }
    }

    /**
     * Get current network with incomplete terms and conditions agreement.
     * Information scooped from preferences.
     */
    private void restoreTCNetwork() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            mTCSsid = sp.getString("tc-ssid", null);
            mTCBssid = sp.getString("tc-bssid", null);
            mTCScanStrikes = sp.getInt("tc-scan-strikes", 0);
            // The pending agreement bundle is rebuilt only when both SSID and BSSID were stored.
            // msg and url are added only if they were saved.
            if (mTCSsid != null && mTCBssid != null) {
                Bundle bundle = new Bundle();
                bundle.putString("ssid", mTCSsid);
                bundle.putString("bssid", mTCBssid);
                String msg = sp.getString("tc-msg", null);
                if (msg != null) {
                    bundle.putString("msg", msg);
                }
                String url = sp.getString("tc-url", null);
                if (url != null) {
                    bundle.putString("url", url);
                }
                mTCBundle = bundle;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreTCNetwork: " + e.toString());
            // On failure the SSID, BSSID and strike count are reset. A bundle built before the
            // failure is kept.
            mTCSsid = null;
            mTCBssid = null;
            mTCScanStrikes = 0;
        }
    }

    /**
     * Set Location BSSID
     * 
     * @param bssid location BSSID
     */
    @SuppressLint("CommitPrefEdits")
    public void setLocationBssid(String bssid) {
        try {
            mLocationBssid = bssid;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            saveString(spe, "location-bssid", bssid);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setLocationBssid: " + e.toString());
        }
    }

    /**
     * Get Location BSSID
     * 
     * @return location BSSID
     */
    public String getLocationBssid() {
        return mLocationBssid;
    }

    /**
     * Retrieve saved Location BSSID.
     */
    public void restoreLocationBssid() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // Returns null when no location BSSID was ever saved.
            mLocationBssid = sp.getString("location-bssid", null);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreLocationBssid: " + e.toString());
            mLocationBssid = null;
        }
    }

    /**
     * Save last update time.
     * 
     * @param time update time
     */
    @SuppressLint("CommitPrefEdits")
    public void setLastUpdateTime(long time) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putLong("last-update-time", time);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setLastUpdateTime: " + e.toString());
        }
    }

    /**
     * Retrieve last update time.
     * 
     * @return last update time.
     */
    public long lastUpdateTime() {
        // Returns 0 both when no time was ever saved and when reading fails.
        long time = 0;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            time = sp.getLong("last-update-time", 0);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in lastUpdateTime: " + e.toString());
        }
        return time;
    }

    /**
     * Set bypass for failed AP blacklist
     * 
     * @param bypass <code>true</code> to enable bypass, false to re-enable
     *            blacklist
     */
    @SuppressLint("CommitPrefEdits")
    private void setBypassBlacklist(boolean bypass) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("bypass-blackist", bypass);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setBypassBlacklist: " + e.toString());
        }
    }

    /**
     * Are we currently bypassing failed AP blacklist?
     * 
     * @return <code>true</code> if bypassing
     */
    boolean bypassBlacklist() {
        // Defaults to not bypassing, both when unset and when reading fails.
        boolean bypass = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            bypass = sp.getBoolean("bypass-blackist", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in bypassBlacklist: " + e.toString());
        }
        return bypass;
    }

    /**
     * @param reenable <code>true</code> if re-enabling of ABC is required
     * @see #reenableAbc
     */
    @SuppressLint("CommitPrefEdits")
    private void setReenableAbc(boolean reenable) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("reenable-abc", reenable);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setReenableAbc: " + e.toString());
        }
    }

    /**
     * Determine if re-enabling of ABC is required.
     * 
     * @return <code>true</code> if re-enabling is required.
     */
    boolean reenableAbc() {
        // Defaults to false, both when unset and when reading fails.
        boolean reenable = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            reenable = sp.getBoolean("reenable-abc", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in reenableAbd: " + e.toString());
        }
        return reenable;
    }

    /**
     * Indicate an explicit manual connect was requested.
     * 
     * @param manual <code>true</code> indicates an explicit manual connect was
     *            requested
     * @see #manualConnect()
     */
    @SuppressLint("CommitPrefEdits")
    private void setManualConnect(boolean manual) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("manual-connect", manual);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setManualConnect: " + e.toString());
        }
    }

    /**
     * Was an explicit manual connect requested?
     * 
     * @return <code>true</code> if an explicit manual connect was requested.
     */
    public boolean manualConnect() {
        // Defaults to false, both when unset and when reading fails.
        boolean manual = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            manual = sp.getBoolean("manual-connect", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in manualConnect: " + e.toString());
        }
        return manual;
    }

    /**
     * Set hotspot to use passive connections.
     * 
     * @param passive <code>true</code> to use passive connections
     */
    @SuppressLint("CommitPrefEdits")
    public void setPassiveMode(boolean passive) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("passive", passive);
            spe.commit();
            // The preference is saved even before the core object exists, so a later passiveMode()
            // call reflects it.
            if (mHotspot != null) {
                mHotspot.hotspotSetPassiveMode(passive);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setPassiveMode: " + e.toString());
        }
    }

    /**
     * Use passive connections?
     * 
     * @return <code>true</code> if service is configured to use passive
     *         connections
     */
    public boolean passiveMode() {
        // Starts as true, so any exception while reading the policy or preferences reports passive
        // mode.
        boolean passive = true;
        try {
            boolean defaultValue = false;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            int mode = mHotspotPolicy.getValueInteger("passive");
            Boolean defaultPassive = mContext.getResources().getBoolean(
                    R.bool.ds_passive_mode_default);
            // A policy value of -1 means the policy sets nothing, so the resource default applies.
            // A value of 0 means not passive and any positive value means passive. A stored
            // "passive" preference overrides all of these.
            if (mode == -1) {
                if (defaultPassive != null) {
                    defaultValue = defaultPassive;
                }
            } else if (mode > 0) {
                defaultValue = true;
            }
            passive = sp.getBoolean("passive", defaultValue);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in passiveMode: " + e.toString());
        }
        return passive;
    }

    /**
     * Is connection validation notification disabled?
     * 
     * @return <code>true</code> if notification is disabled.
     */
    public boolean cvnDisabled() {
        // Reports disabled until a policy exists or when reading it throws.
        boolean disabled = true;
        try {
            // policy may not be set up yet
            if (mHotspotPolicy != null) {
                disabled = mHotspotPolicy.getValueBoolean("cvn-disabled");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in cvnDisabled: " + e.toString());
        }
        return disabled;
    }

    /**
     * Do we have an initial QoS test?
     * 
     * @return <code>true</code> if we have
     */
    public boolean getInitialQosTest() {
        return mInitialQoSTest;
    }

    /**
     * Set initial QoS test preference
     * 
     * @param flag value of initial QoS test
     */
    public void setInitialQosTest(boolean flag) {
        mInitialQoSTest = flag;
    }

    /**
     * Get current status.
     * 
     * @return current status
     */
    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    /**
     * Set current status.
     * 
     * @param value current status
     */
    @SuppressLint("CommitPrefEdits")
    public void setCurrentStatus(int value) {
        try {
            // The previous status is always the value current just before this call. Both values
            // are persisted together, so a restore gets a matching pair.
            mPreviousStatus = mCurrentStatus;
            mCurrentStatus = value;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("current-status", mCurrentStatus);
            spe.putInt("previous-status", mPreviousStatus);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setCurrentStatus: " + e.toString());
        }
    }

    /**
     * Get current status from preferences.
     */
    private void restoreCurrentStatus() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // -1 is both the field initializer and the default when nothing is stored, so a fresh
            // install and a reset look the same.
            mCurrentStatus = sp.getInt("current-status", -1);
            mPreviousStatus = sp.getInt("previous-status", -1);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreCurrentStatus: " + e.toString());
        }
    }

    /**
     * Set and save the clear blacklist value.
     * 
     * @param value <code>true</code> to clear the failed AP list
     */
    @SuppressLint("CommitPrefEdits")
    private void setClearBlacklist(boolean value) {
        try {
            // The field is updated even if the commit below fails, so memory and storage can then
            // disagree.
            mClearBlacklist = value;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("clear-blacklist", value);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setClearBlacklist: " + e.toString());
        }
    }

    /**
     * Restore previous state of clear blacklist value
     */
    private void restoreClearBlacklist() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // Defaults to false when nothing is stored.
            mClearBlacklist = sp.getBoolean("clear-blacklist", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreClearBlacklist: " + e.toString());
        }
    }

    /**
     * Restore saved service level state upon launch of service. Resets the
     * state if restoring fails.
     */
    private void restoreStateOnCreate() {
        // Each restore helper defined in this class catches its own exceptions. So resetState runs
        // only when one of the other calls throws, for example the post-login, RSSI or
        // notification restore.
        try {
            restoreCurrentNetwork();
            restoreTCNetwork();
            mPostLoginInfo.restorePostLoginInfo();
            mHotspotRadioControl.restoreRssiRange();
            HotspotNotificationManager.getInstance().restoreNotificationInfo();
            restoreLocationBssid();
            restoreCurrentStatus();
            restoreClearBlacklist();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: " + e.toString());
            resetState();
        }
    }

    /**
     * Reset transient service level state.
     */
    private void resetState() {
        try {
            // Clears both the fields and the persisted current network.
            setCurrentNetwork(null, null);
            mPostLoginInfo = new HotspotPostLoginInfo();
            mHotspotRadioControl.setRssiRange(1, 1);
            HotspotNotificationManager.getInstance().setNotificationInfo(null, 0, 0);
            setLocationBssid(null);
            setBypassBlacklist(false);
            setManualConnect(false);
            mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
            mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
            mHotspotRadioControl.setInitialExternalTriggerScans(-1);
            mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
            mHotspotRadioControl.setRemainingRadioControlScans(-1);
            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
            // The QoE object must already exist here, otherwise this throws and the catch below
            // stops the remaining steps.
            mHotspotQoE.resetQos(this);
            // Runs last. Because of how setCurrentStatus works, the previous status becomes the
            // value that was current before the reset, not -1.
            setCurrentStatus(-1);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + e.toString());
        }
    }

    private void handleCredentialDelete(int cpid) {
        HotspotDB db = null;
        ArrayList<HotspotProfile> profiles;
        db = this.openHotspotDB(false, true);
        // If the database cannot be opened, nothing is deleted and there is nothing to close.
        if (db == null) {
            return;
        }
        try {
            profiles = db.getProfilesForCpid(cpid);
            if ((profiles == null) || (profiles.size() < 1))
                return;

            // The profiles are read before deletion, so the loop below still has their SSIDs and
            // keys after the database rows are gone.
            db.deleteProfile(null, cpid);

            /*
             * Remove the configured networks of the deleted profiles.
             */
            for (HotspotProfile prof : profiles) {
                // The second argument is true when the profile carried either a PSK or a WEP key.
                removeNetwork(new SSID(prof.ssid), prof.psk != null || prof.wepkey != null);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
        } finally {
            // This runs on every path after a successful open, including the early return for an
            // empty profile list.
            db.dbClose();
        }
    }

    /**
     * Static so that callers holding only a Context can read the value. Returns null when nothing
     * is stored.
     */
    public static String getFailedQosBssid(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        return prefs.getString("failed-qos-bssid", null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setFailedQosBssid(Context c, String bssid) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putString("failed-qos-bssid", bssid);
        prefedit.commit();
    }

    /**
     * Determine if X-DS-AGGREGATE-REPORT should be sent. The first call only
     * schedules the next report time.
     * 
     * @return boolean
     */
    @SuppressLint("CommitPrefEdits")
    private boolean handleAggregateReport() {
        boolean sendReport = false;

        Hotspot.hotspotLog("HotspotService",
                "Attempting to handle a X-DS-AGGREGATE-REPORT");

        // These checks run in order and each one returns false early. The schedule preference is
        // only read or written once all of them pass.
        if (!mServiceReady) {
            Hotspot.hotspotLog("HotspotService", 4, "X-DS-AGGREGATE-REPORT not sent - service is not ready.");
            return false;
        }
        // In airplane mode, a report can still go out if wifi is connected.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            if (!CoreUtils.isWifiConnected(mContext, null)) {
                Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - in airplane mode with no wifi");
                return false;
            }
        }
        if (mReportThread != null) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - report thread null");
            return false;
        }
        if (getGlobalTCState() != 1) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - global TCs not accepted");
            return false;
        }
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        long reportTime = prefs.getLong("next-aggregate-report", 0);
        // A stored time of 0 means nothing is scheduled yet. The first call only stores the next
        // due time and reports nothing.
        if (reportTime == 0) {
            // The interval is in seconds and the stored time is in milliseconds. With the default
            // 86400 seconds, the report becomes due 86,400,000 ms after now. Passing true here
            // also increments the failure count inside getReportingInterval.
            reportTime = System.currentTimeMillis()
                    + getReportingInterval(getReportFailures() > 0 ? true : false) * 1000;
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong("next-aggregate-report", reportTime);
            prefedit.commit();
            return false;
        } else if (reportTime > System.currentTimeMillis()) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - too soon elapsed time = "
                    + (reportTime - System.currentTimeMillis()));
            return false;
        }

        sendReport = (cvnDisabled() ? true : true);
        return sendReport;
    }

    /**
     * Save the report failure number
     * 
     * @param value number of failures
     */
    @SuppressLint("CommitPrefEdits")
    private void setReportFailures(int value) {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("report-failures", value);
        spe.commit();
    }

    /**
     * Increase the report failure number
     * 
     * @return the updated number of failures
     */
    @SuppressLint("CommitPrefEdits")
    private int incReportFailures() {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // Read and write go through separate calls with no lock, so the increment is only correct
        // if callers do not overlap.
        int fails = sp.getInt("report-failures", 0);
        spe.putInt("report-failures", ++fails);
        spe.commit();
        return fails;
    }

    /**
     * @return the number of report failures
     */
    private int getReportFailures() {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                Activity.MODE_PRIVATE);
        return sp.getInt("report-failures", 0);
    }

    /**
     * Get the next reporting interval in seconds. If the last report failed the
     * failure count is increased and the failure delay is used while retries
     * remain.
     * 
     * @return the reporting interval
     */
    private long getReportingInterval(boolean failed) {
        int fails = 0;
        // Only a failed report increments the stored failure count. Calling this with true
        // therefore changes state, not just the returned value.
        if (failed) {
            fails = incReportFailures();
        }
        long delay;
        // Worked example with default policy values: failures 1 to 10 each get the 300 second
        // retry delay. The 11th failure gives 11 < 11, false, so the normal 86400 second interval
        // is used and the failure count goes back to 0.
        if (failed && (fails < mHotspotPolicy.getValueInteger("reporting-retries", 10) + 1)) {
            delay = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
        } else {
            delay = mHotspotPolicy.getValueInteger("reporting-interval", 86400);
            setReportFailures(0);
        }

        // 30 days is 2,592,000 seconds. A policy interval above that is replaced by the failure
        // delay, not clamped to the limit.
        if (delay > 30 * 24 * 60 * 60) { /* upper sanity limit of 30 days */
            delay = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
        }

        return delay;
    }

    int getNumNetworks(boolean secure) {
        int count = 0;
        List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
        // A null list of configured networks counts as 0.
        if (nets != null) {
            for (WifiConfiguration cfg : nets) {
                // Counts only the networks whose secure state matches the argument, so true and
                // false together cover every configured network.
                if (isSecureConfiguration(cfg) == secure)
                    count++;
            }
        }
        return count;
    }
}
