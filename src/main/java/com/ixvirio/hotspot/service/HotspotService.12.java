package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service
{
    // vpn related
    private Network mVpnStateChangeNet;
    private NetworkInfo mVpnStateChangeInfo;
    /**
     * Tri-state: null means no flag-based VPN event is pending. It is cleared together with the
     * two fields above after every handling.
     */
    private Boolean mVpnStateChangeFlag;
    /**
     * Static, so the marker is shared across instances; handleVpnStateChange always sets it back
     * to false when done.
     */
    private static AtomicBoolean mVpnStateChange = new AtomicBoolean(false);

    // service object
    private static Context mContext = null;

    // application modules
    private Hotspot mHotspot = null;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;

    /**
     * Static and starts at -1. VPN-driven teardown in handleVpnStateChange happens only when this
     * is 1.
     */
    private static int mCurrentStatus = -1;
    private HotspotSessionReporter mSessionReporter;

    private boolean mIntentDisabledWifi = false;

    private WiFiManager mWm = null;
    private LocationManager mLm = null;

    private HotspotQoE mHotspotQoE = null;

    private boolean mClearBlacklist = false;

    private boolean mLoginRunning = false;

    private HotspotPolicy mHotspotPolicy = null;

    // low cost mode related
    private LowCostMode mLowCostMode = null;
    SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);

    // /////////////////////////////////////////////////////////////////////
    // MESSAGE/EVENT HANDLING (messages from GUI, alarms, intents, etc.)
    // /////////////////////////////////////////////////////////////////////

    /**
     * DESCRIPTION: This method handles a change in VPN state
     * PARAMETERS: none
     * RETURNS: nothing
     */
    private void handleVpnStateChange()
    {
        try {
            // && binds tighter than ||, so this reads (API 24+ with a pending Network) or (API 21+
            // with a pending NetworkInfo). The plain Boolean flag below is used only when neither
            // of these is pending.
            if ((Build.VERSION.SDK_INT >= 24) && (mVpnStateChangeNet != null) ||
                    (Build.VERSION.SDK_INT >= 21) && (mVpnStateChangeInfo != null)) {
                try {
                    // ignore state changes if our VPN session is not running
                    // this means that if connectivity manager sends a vpn up
                    // immediate followed vpn down then we never processed the
                    // vpn session start and therefore will not process the
                    // vpn session end
                    if (mVpnControllerPwf != null) {
                        final String trigger = getVpnTriggered();
                        // A null trigger means the VPN session start was never handled here, so
                        // neither start nor end is reported for this event.
                        if (trigger != null) {
                            ConnectivityManager cm =
                                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                            boolean disconnected;
                            NetworkInfo ni;
                            // API 21+ finds the VPN through a Network handle; older releases fall
                            // back to the legacy TYPE_VPN lookup.
                            if (Build.VERSION.SDK_INT >= 21) {
                                final Network net = getVpnNetwork(cm);
                                if (net == null) {
                                    ni = null;
                                } else {
                                    ni = cm.getNetworkInfo(net);
                                }
                            } else {
                                ni = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                            }
                            Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn network info: " + ni);
                            DetailedState nids =
                                    (ni == null ? null : ni.getDetailedState());
                            // A missing NetworkInfo or detailed state counts as disconnected.
                            // Intermediate states such as CONNECTING match neither branch and are
                            // ignored.
                            if ((nids == null) || (nids == DetailedState.DISCONNECTED)) {
                                disconnected = true;
                            } else {
                                disconnected = false;
                            }

                            if (disconnected) {
                                Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn disconnected event " +
                                        "from Android. End session then set login if wifi still up.");
                                // Teardown runs only while the status is 1. The order matters: the
                                // VPN and hotspot are disconnected and state saved before the
                                // session end is reported, and login is retried only if WiFi is
                                // still connected afterwards.
                                if (mCurrentStatus == 1) {
                                    mVpnControllerPwf.vpnDisconnect();
                                    mHotspot.hotspotDisconnect(false);
                                    mHotspot.hotspotSaveState();      // save state to NVM
                                    mSessionReporter.sessionEnded();
                                    mSessionReporter.vpnSessionEnd();
                                    if (CoreUtils.isWifiConnected(mContext, null)) {
                                        setHotspotLogin("VPN disconnect with WiFi up.");
                                    }
                                }
                            } else if (nids == DetailedState.CONNECTED) {
                                Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn connected event from " +
                                        "Android. Start tracking.");
                                mSessionReporter.vpnSessionStart(System.currentTimeMillis());
                            }
                        } else {
                            Hotspot.hotspotLog("HotspotService", 5, "handleVpnStateChange - connection event but trigger " +
                                    "not set. Either not our vpn or wifi session end event arrived first.");
                        }
                    }
                } finally {
                    // All three pending-event fields are cleared even if handling throws. This way
                    // one event is never processed twice, and a leftover Network or NetworkInfo
                    // cannot shadow a later flag-only event.
                    mVpnStateChangeInfo = null;
                    mVpnStateChangeNet = null;
                    mVpnStateChangeFlag = null;
                }
            } else if (mVpnStateChangeFlag != null) {
                try {
                    // ignore state changes if our VPN session is not running
                    // this means that if connectivity manager sends a vpn up
                    // immediate followed vpn down then we never processed the
                    // vpn session start and therefore will not process the
                    // vpn session end
                    if (getVpnTriggered() != null) {
                        // Reached only when no Network or NetworkInfo was pending. True is a
                        // connect event and false is a disconnect.
                        if (mVpnStateChangeFlag) {
                            Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn connected event. Start tracking.");
                            mSessionReporter.vpnSessionStart(System.currentTimeMillis());
                        } else {
                            Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn disconnected event. " +
                                    "End session then set login if wifi still up.");
                            if (mCurrentStatus == 1) {
                                mVpnControllerPwf.vpnDisconnect();
                                mHotspot.hotspotDisconnect(false);
                                mHotspot.hotspotSaveState();      // save state to NVM
                                mSessionReporter.sessionEnded();
                                mSessionReporter.vpnSessionEnd();
                                if (CoreUtils.isWifiConnected(mContext, null)) {
                                    setHotspotLogin("VPN disconnect with WiFi up.");
                                }
                            }
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService", 5, "handleVpnStateChange - connection event but trigger not set. " +
                                "Either not our vpn or wifi session end event arrived first.");
                    }
                } finally {
                    mVpnStateChangeInfo = null;
                    mVpnStateChangeNet = null;
                    mVpnStateChangeFlag = null;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", Log.ERROR, "handleVpnStateChange - " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            // Reset in the outer finally so the pending-change marker is released on every path.
            // That includes exceptions and the case where no event field was set at all.
            mVpnStateChange.set(false);
        }
    }


    /**
     * re-enable WiFi if the app disabled it and the disable period has passed
     */
    public void doWifiRadioEnableCheck() {
        // Runs only when radio control is on, WiFi is off, and the app-disabled flag is set.
        if (mHotspotRadioControl.isRadioControlOn() &&
                (mWm != null)
                && !mWm.isWifiEnabled() &&
                HotspotRadioControl.isWifiAppDisabled(mContext)) {
            final Date now = new Date();
            boolean enableWifi = false;
            int triggerApplied = mHotspotRadioControl.getLastDisableType(this);
            Hotspot.hotspotLog("HotspotService", String.format("X-Radio wifi radio enable check for %s @ %s",
                    mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));

            // Only trigger type 10 re-enables WiFi here, and only after its disable connection
            // period has passed. Every other type leaves WiFi off.
            switch (triggerApplied) {
                case 10: {
                    if (!mHotspotRadioControl.isWithinWifiDisableConnectionPeriod()) {
                        enableWifi = true;
                    }
                    break;
                }
                default:
                    break;
            }

            if (enableWifi) {
                Hotspot.hotspotLog("HotspotService", String.format("X-Radio: Now resuming after: %s, enabling wifi",
                        mHotspotRadioControl.nameForTrigger(triggerApplied)));
                // The disable period is cleared before enabling, so later checks do not act on the
                // expired period.
                mHotspotRadioControl.clearWifiDisableConnectionPeriod();
                mHotspotRadioControl.triggerEnableWifi();
            }
        }
    }

    /**
     * disable wifi based on information known at this point in time
     * if caller schedules this method to run periodically then
     * the result may change over time since data collected is
     * variable and may result in a new outcome when wifi is disabled
     */
    public void doWifiRadioDisableCheck() {
        // disable wifi only if wifi is currently enabled :-)
        if (mHotspotRadioControl.isRadioControlOn() &&
                (mWm != null) && mWm.isWifiEnabled() &&
                HotspotRadioControl.isWifiAppEnabled(mContext) &&
                !CoreUtils.isWifiConnected(mContext, null) &&
                !HotspotUtil.isScreenOn(mContext) &&
                !HotspotRadioControl.isPowerConnected(mContext)) {

            // Reached only with WiFi on but not connected, the screen off, no power connected, and
            // the app-enabled flag set.
            final Date now = new Date();
            boolean disableWifi = false;
            int triggerApplied = mHotspotRadioControl.getLastConnectionType();
            Hotspot.hotspotLog("HotspotService", String.format("X-Radio wifi radio disable check for %s @ %s",
                    mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));

            final long wecp = mHotspotRadioControl.getWifiEnableConnectionPeriod();
            // -1 means no enable connection period has been set yet. Setting it here ensures a
            // period exists before the trigger checks below read it.
            if (wecp == -1L) {
                Hotspot.hotspotLog("HotspotService", "X-Radio: undefined wifi enable connection period, setting");
                mHotspotRadioControl.setWifiEnableConnectionPeriod();
            }

            switch (triggerApplied) {
                // Types 2 and 6 disable only on low battery, whatever the enable connection period
                // says.
                case 2:
                case 6: {
                    if (mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                        Hotspot.hotspotLog("HotspotService", String.format("X-Radio: below necessary battery level @ %s",
                                now.toString()));
                        disableWifi = true;
                    }
                    break;
                }
                // Type 7 hands the decision to the connection history and returns. The common
                // disable step below, including clearing the enable connection period, is
                // therefore skipped for it.
                case 7: {
                    Hotspot.hotspotLog("HotspotService", String.format("X-Radio: checking if location outside box for %s @ %s",
                            mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));
                    if (mHotspotConnectionHistory != null) {
                        mHotspotConnectionHistory.disableWifiIfOutsideBox();
                    }
                    // this case has its own checks, done
                    return;
                }
                // Type 9 never disables WiFi from this method.
                case 9: {
                    // this case should not disable wifi within the scope of this method
                    break;
                }
                // Every other type disables once the enable connection period has run out without
                // a connection.
                default: {
                    if (!mHotspotRadioControl.isWithinWifiEnableConnectionPeriod()) {
                        Hotspot.hotspotLog("HotspotService", String.format("X-Radio: outside of wifi enable connection " +
                                        "period %s, will disable wifi, @ %s",
                                new Date(mHotspotRadioControl.getWifiEnableConnectionPeriod()), now.toString()));
                        disableWifi = true;
                    }
                    break;
                }
            }

            if (disableWifi) {
                Hotspot.hotspotLog("HotspotService", String.format("X-Radio: No connection made for trigger: %s, disabling wifi",
                        mHotspotRadioControl.nameForTrigger(triggerApplied)));
                // Cleared before disabling so that the next enable starts a fresh period.
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                mHotspotRadioControl.triggerDisableWifi(triggerApplied);
            }
        }
    }

    /**
     * if a networkinfo is passed in, only wifi networks are handled and its
     * connecting state is used. if we are being called from an event other
     * than for a connected network then we do not have the networkinfo. in
     * this case query the wifimanager
     */
    private void handleConnectionHistoryConnectionStateChange(final NetworkInfo networkInfo) {
        boolean connecting = false;
        if (networkInfo != null) {
            // Non-WiFi networks are ignored entirely.
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }
            connecting = networkInfo.isConnectedOrConnecting();
        } else {
            // we were called from a non-connect event, we'll rely on the wifimanager's knowledge of wifiinfo
            connecting = true;
        }
        // A disconnecting NetworkInfo does nothing here. This overload only ever forwards
        // connecting events, and only while WiFi is enabled.
        if (connecting) {
            if ((mWm != null) && mWm.isWifiEnabled()) {
                WifiInfo wifiInfo = mWm.getConnectionInfo();
                handleConnectionHistoryConnectionStateChange(wifiInfo, true);
            }
        }
    }

    /**
     * handle a connection state change. if connecting, gather data necessary
     * to determine per-hotspot stats and request a location update for the
     * connected hotspot if needed
     * @param wi the current wifi connection info
     * @param connecting true if we are connecting, false if disconnecting
     */
    private void handleConnectionHistoryConnectionStateChange(final WifiInfo wi, boolean connecting) {
        // need to process SSID information here.
        if (!autoConnectEnabled()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: curator is disabled, returning");
            return;
        }
        if ((mHotspotConnectionHistory == null) || mHotspotConnectionHistory.isDisabled()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history is disabled");
            return; // nothing to do!
        }
        if (autoConnectEnabled() && !passiveMode()) {
            if (wi == null) {
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null WifiInfo");
            } else {
                if (connecting) {
                    // Only a fully associated connection (supplicant COMPLETED) is recorded. Other
                    // supplicant states fall through and do nothing.
                    if (wi.getSupplicantState() == SupplicantState.COMPLETED) {
                        SSID ssid = new SSID(wi);

                        if ((ssid.getBssid() == null) || (ssid.toString() == null)) {
                            return;    // no point in continuing if we have no idea what we connected to :^)
                        }

                        final Date now = new Date();
                        String securityCap = "";
                        boolean doSecurityUpdate = false;
                        Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: processing connection " +
                                        "event @ " + now + " for BSSID = " + ssid.getBssid() + " and SSID = " + ssid.toString()
                        );

                        // fetch our entry
                        HotspotConnectionHistory.HotspotLocation hsl =
                                mHotspotConnectionHistory.fetchHistoryEntry(ssid.getBssid(), ssid.toString());
                        // A missing or empty entry is created with its security capability looked
                        // up now, so doSecurityUpdate stays false for it.
                        if ((hsl == null) || hsl.isEmpty()) {
                            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: adding new entry " +
                                            "for BSSID = " + ssid.getBssid() + " SSID = " + ssid.toString()
                            );
                            hsl = mHotspotConnectionHistory.addHistoryEntry(ssid.getBssid(),
                                    ssid.toString(),
                                    mHotspotConnectionHistory.getSecurityCapability(ssid.getBssid(), ssid.toString()),
                                    now.getTime());
                        } else {
                            // An existing entry with blank security gets its capability looked up
                            // now. The write is deferred until after the connection count bump.
                            if ((hsl.mSecurity == null) || hsl.mSecurity.trim().equals("")) {
                                // we don't have the security capability yet
                                securityCap = mHotspotConnectionHistory.getSecurityCapability(hsl.mBssid,hsl.mSsid);
                                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: security capability =  " + securityCap);
                                doSecurityUpdate = true;
                            }
                        }
                        // Checked again because the add may still yield a null or empty entry. The
                        // current BSSID is set first because the location task below is built from
                        // it.
                        if ((hsl != null) && !hsl.isEmpty()) {
                            mHotspotConnectionHistory.setCurrentBssid(ssid.getBssid());

                            // update entry with connection count
                            hsl = mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(ssid.getBssid(), ssid.toString());

                            // delete stale entries
                            mHotspotConnectionHistory.purgeExceededLifetime();

                            // Applied to the entry returned by the bump, after the purge. The
                            // write therefore lands on the latest copy rather than on the one
                            // fetched earlier.
                            if (doSecurityUpdate) {
                                hsl.mSecurity = securityCap;
                                mHotspotConnectionHistory.updateHistoryEntry(hsl);
                            }

                            // check the location that we have for this entry and request
                            // an update if it is missing, inaccurate or stale.

                            Location location = hsl.getLocation();

                            // A stored location is reused only when it is present, accurate and
                            // not stale; otherwise an update is requested.
                            if ((location != null) && mHotspotConnectionHistory.locationIsAccurate(location) &&
                                    !mHotspotConnectionHistory.locationIsStale(location)) {
                                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: nothing " +
                                                "to do for: " + mHotspotConnectionHistory.getCurrentBssid()
                                );
                            } else {
                                if (location != null) {
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                                    "connection history location invalid: " +
                                                    " provider = " + location.getProvider() +
                                                    ", time = " + location.getTime() +
                                                    " , accuracy = " + location.getAccuracy() +
                                                    ", is accurate = " +
                                                    (mHotspotConnectionHistory.locationIsAccurate(location) ? "true" : "false") +
                                                    ", is stale = " +
                                                    (mHotspotConnectionHistory.locationIsStale(location) ? "true" : "false")

                                    );
                                } else {
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                            "null connection history location");
                                }
                                // at this point, we have determined that we need to request an 'active' location
                                // update for our current bssid.

                                // if we have a scheduled a task already or are processing a location update, don't schedule
                                // again.
                                if (!mHotspotScheduler.scheduleItemExists(HotspotConnectionHistory.LocationTask.TYPE) &&
                                        !mHotspotConnectionHistory.locationUpdateInProgress()) {
                                    // Only entries with a stale location are touched before the
                                    // task starts; missing or inaccurate locations are not.
                                    if ((location != null) && mHotspotConnectionHistory.locationIsStale(location)) {
                                        // touch the entry with a stale location
                                        mHotspotConnectionHistory.touchHistoryEntry(hsl.mBssid, hsl.mSsid, true);
                                    }
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                            "schedule location update for: " + mHotspotConnectionHistory.getCurrentBssid());
                                    HotspotConnectionHistory.LocationTask task =
                                            new HotspotConnectionHistory.LocationTask(mHotspotConnectionHistory.getCurrentBssid());
                                    // Runs the task now on its own thread rather than through the
                                    // scheduler.
                                    task.executeWithThread();
                                } else {
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                            "already processing location update, skipping requesting location update for hotspot");

                                }
                            }
                        } else {
                            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                    "failed to find/create entry for BSSID = " + ssid.getBssid());
                        }
                    }
                } // are we connecting?
            } // wi notnull
        } else {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: client is not autoconnecting or is in passive mode, not modifying connection history");
        }
    } // handleConnectionHistoryConnectionStateChange(wifiinfo, boolean)

    // schedules the scan list processing task. the runImmediately flag
    // may be used to cause an immediate scan to take place.
    public void scheduleScanTask(boolean runImmediately) {
        // stop the scan list scheduler before (re)scheduling the scan task

        mScanListScheduler.stop();

        // Eval mode reporting is wrapped so that a failure there cannot stop the scan task from
        // being scheduled.
        try {
            if (isEvalModeEnabled()) {
                mIsScanning = true;
                EvalModeManager.reportScanning(mContext, true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        // scantask.executeWithThread - to run immediately
        // scantask.getSchedulerItem() - to request to run scantask on a regular basis

        HotspotScanListTask scantask = new HotspotScanListTask();

        if (runImmediately) {
            Hotspot.hotspotLog("HotspotService", "scheduleScanTask: running task now");
            // Runs one scan now; the periodic schedule below is set up either way.
            scantask.executeWithThread();
        }

        // recalculate the scan processing time
        long scheduleTime = scantask.getNextScheduleTime();

        // With an invalid time nothing is scheduled, and only a log line records it.
        if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            long now = System.currentTimeMillis();
            // A time in the past is still scheduled; it is only logged.
            if (scheduleTime <= now) {
                Hotspot.hotspotLog("HotspotService", "WARNING..... we are scheduling the scanlist task in the past: " +
                        new Date(scheduleTime));
            }
            HotspotScheduler.HotspotSchedulerItem item = scantask.getSchedulerItem();
            mHotspotScheduler.rescheduleItem(item, scheduleTime);
            Hotspot.hotspotLog("HotspotService", "scheduling scan processing for " + new Date(scheduleTime));
        } else {
            Hotspot.hotspotLog("HotspotService", "invalid schedule time for scan processing task");
        }
    }

    // unschedules the scan processing task.
    public void cancelScanTask()
    {
        Hotspot.hotspotLog("HotspotService", "canceling scan processing tasks");
        mHotspotScheduler.cancelScheduleItem(HotspotScanListTask.TYPE);

        // mIsScanning is updated only in eval mode.
        try {
            if (isEvalModeEnabled()) {
                mIsScanning = false;
                EvalModeManager.reportScanning(mContext, false);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Static and starts true. Only eval mode changes it, so outside eval mode isScanning always
     * returns true.
     */
    static boolean mIsScanning = true;

    // upper layer wants to enable WiFi
    public void handleWifiEnabled()
    {
        setCurrentNetwork(null, null);

        mLoginRunning = false;

        // clear the active session stats for mobile/wifi based on user
        // requesting wifi to be turned on

        mHotspotQoE.resetWiFiStats(this);
        mHotspotQoE.resetMobileStats(this);
        mHotspotQoE.resetQosScore(this);

        // if we disabled wifi based on bw state then we need to reset
        // this indicator here.

        mIntentDisabledWifi = false;
        mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);

        // clear old scan info

        ScanList sl = getScanList();
        // Scan results from before WiFi came on are dropped so stale entries are not used.
        sl.clear();

        // trim the preferred list, removing the current entry

        trimPreferredList(-1, true);

        // iff any of the blacklist filters are enabled then we don't clear the
        // blacklist on user toggling wifi, instead only on app toggling it back
        // on. this implies that we need to also check the app disabled state.

        if (mClearBlacklist) {
            // With none of these filters enabled, the blacklist is cleared on every enable. With
            // any of them enabled, it is cleared only when the app-enabled flag is not set.
            if (!mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") &&
                    !mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") &&
                    !mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (2)");
                clearBlacklist();
            } else {
                if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (1)");
                    clearBlacklist();
                } else {
                    Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (1)");
                }
            }
            // One-shot: the request is consumed whether or not the blacklist was actually cleared.
            setClearBlacklist(false);
        } else {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (2)");
        }

        // update the enable type counters here.

        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
            // An app enable adds one to the app count. Otherwise the enable is counted as the
            // user's, and the last trigger and connection types are reset to 0.
            mHotspotRadioControl.setWifiEnabledByAppCount(mHotspotRadioControl.getWifiEnabledByAppCount() + 1);
        } else {
            mHotspotRadioControl.setWifiEnabledByUserCount(mHotspotRadioControl.getWifiEnabledByUserCount() + 1);
            mHotspotRadioControl.setLastTriggerType(0);
            mHotspotRadioControl.setLastConnectionType(0);
        }

        // cancel the task that needed to enable wifi
        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
        // The enabler task is cancelled because WiFi is already on.
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);

        // restart the timer only if we aren't already connected
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled scheduling scanning");
            // When already connected, no scan task is scheduled here.
            scheduleScanTask(true);
        }
        // when we enable wifi then we run an active test unless only
        // one qos test per session is allowed.

        if (!mLowCostMode.getOneQosPerSessionEnabled()) {
            activeQosTest();
        } else {
            // With one QoS test per session, the single-run flag is reset so the new session can
            // run its test.
            setSingleQosRun(false);
        }

        if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
                mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
                mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {

            // Only a user enable clears the enable connection period. An app enable keeps it
            // running for doWifiRadioDisableCheck.
            if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");
                Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
            } else {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
            }

            // Any enable clears both disabled flags and their timeout periods. After this,
            // doWifiRadioEnableCheck does nothing until WiFi is disabled again.
            HotspotRadioControl.setWifiAppDisabled(mContext, false);
            HotspotRadioControl.setWifiUserDisabled(mContext, false);
            mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
        }

        // with location history radio control, cancel the wifi enabler task
        // and reset the location based backoff and attempt periods

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() &&
                (mHotspotConnectionHistory != null) && !mHotspotConnectionHistory.isDisabled()) {
            // The location backoff and attempt periods restart, so location-based enabling begins
            // afresh the next time WiFi goes off.
            mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
            mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
            mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
            mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
        }
    }

    /**
     * origin only labels the log lines.
     */
    private void cancelGPSTask(final String origin)
    {
        // The outstanding-thread count is decremented only when a task was actually cancelled, so
        // nothing is subtracted when none existed.
        if (mHotspotScheduler.scheduleItemExists(HotspotLoginGPSTask.TYPE)) {
            mHotspotScheduler.cancelScheduleItem(HotspotLoginGPSTask.TYPE);
            decrementOutstandingThreads("GPS Location Update (" + origin + ")");
        } else {
            Hotspot.hotspotLog("HotspotService", "cancelGPSTask: none to cancel (" + origin + ")");
        }
        // Location updates are removed whether or not a task was cancelled.
        mLm.removeUpdates(mLocListener);
    }
}
