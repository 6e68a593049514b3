package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import java.util.HashMap;
import java.util.Map;

/**
 * mContext and mServiceContext are static and shared by all users of the class.
 */
public class HotspotService extends Service {
    private static Context mContext = null;
    static Map<String, Integer> IntentMap = new HashMap<>();
    private int EWFN_CPID ;
    private Hotspot mHotspot = null;
    private HotspotConnectionHistory    mHotspotConnectionHistory = null;
    private HotspotRadioControl         mHotspotRadioControl = null;
    private WiFiManager mWm = null;
    private HotspotStatistics           mHotspotStatistics = null;
    private IntelligentNetworkManager   mIntelligentNetworkManager = null;
    private HotspotQoE.WifiQoEOverride  mWifiQoEOverride = null;
    public boolean                      mEulaNoticeDisplayed = false;
    private HotspotOftSeenStore         mOftSeenStore = null;
    private long                        mAliveCheckStart = 0L;
    private HotspotPolicy               mHotspotPolicy = null;
    HotspotMQueue                       mMq = null;

    private static HotspotService       mServiceContext = null;
    private LowCostMode mLowCostMode = null;

    @SuppressLint("NewApi")
    private class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback{
        Network mNetwork;
        private Object mSync = new Object();
        @Override
        public void onAvailable(Network network){
            Hotspot.hotspotLog("HotspotService","NetCallback:onAvailable() => "+network.toString());
            // The network is stored before notify, so a thread woken from block() sees it.
            mNetwork = network;
            synchronized(mSync){
                mSync.notify();
            }
        }
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities){
            Hotspot.hotspotLog("HotspotService","NetCallback:onCapabilitiesChanged()");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties){
            Hotspot.hotspotLog("HotspotService","NetCallback:onLinkPropertiesChanged(): "+linkProperties.toString());
        }
        @Override
        public void onLosing(Network network, int maxMsToLive){
            Hotspot.hotspotLog("HotspotService","NetCallback:onLosing()");
        }
        @Override
        public void onLost(Network network){
            Hotspot.hotspotLog("HotspotService","NetCallback:onLost()");
        }

        /**
         * Waits at most 1000 ms. If onAvailable fired before this call, its notify is lost and the
         * full second elapses. Callers must still check network() for null afterwards.
         */
        public void block() throws InterruptedException{
           synchronized(mSync){
              mSync.wait(1000);
           }
        }
        public Network network(){
           return mNetwork;
        }
    }
//
// Broadcast Receiver
//
    private class HotspotBroadcastReceiver extends BroadcastReceiver {
// queue these for dequeuing later.
        public void onReceive(Context context, Intent intent) {
            try {
                incrementOutstandingThreads("ON_RECEIVE_MSG");
                HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
                msg.obj = intent;
                msg.what = 1;
                mMq.enqueue(msg);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
            }
        }
// for really processing these intents.
        private void handleIntent(Context context, Intent intent) {
            try {
                Hotspot.hotspotLog("HotspotService","recieved intent:"+intent.getAction());
                processIntent(context,intent);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
                Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
        }
        @SuppressLint("CommitPrefEdits")
        private void processIntent(Context context, Intent intent) {
            SharedPreferences prefs;

            String package_ = intent.getPackage();
            String action = intent.getAction();

            // A null action throws here; handleIntent catches and logs it. SCREEN_ON passes
            // whatever its package. Every other action must name this app's package explicitly, so
            // an intent with no package set is dropped.
            if (!action.equals(Intent.ACTION_SCREEN_ON) && ((package_ == null) || (!package_.equals(context.getPackageName())))) {
                Hotspot.hotspotLog("HotspotService", String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));
                return;
            }

            HotspotService svc = HotspotService.getInstance();

            if (svc != null) {
                int globalTandCState = svc.getGlobalTCState();
                Hotspot.hotspotLog("HotspotService", "process Intent T&C State=" + globalTandCState);
                // The EULA notice is shown again on every processed intent until T&C is accepted
                // or mEulaNoticeDisplayed is set.
                if (!svc.getGlobalTCAccepted() && !svc.mEulaNoticeDisplayed) {
                    HotspotNotificationManager.getInstance().showGlobalEULA();
                }
            }
            if (handleAggregateReport()) {
                hotspotAggregateReport();
            }

            Hotspot.hotspotLog("HotspotService", "Received: " + action);

            // The map must be filled before the switch, because handleHotspotState receives
            // IntentMap.get(action).
            initialiseIntentMap();

            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    Hotspot.hotspotLog("HotspotService", "Received Screen ON");
                    runSchedulerNow(true);
                    break;
                case "com.ixvirio.hotspot.LOGIN_STARTED":
                case "com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_STARTED":
                case "com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_FAILED":
                case "com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_SUCCESSFUL":
                case "com.ixvirio.hotspot.LOGIN_FAILED":
                case "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT":
                case "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED":
                case "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT":
                case "com.ixvirio.hotspot.LOGIN_SUCCESSFUL":
                case "com.ixvirio.hotspot.LOGOUT_FAILED":
                case "com.ixvirio.hotspot.LOGOUT_STARTED":
                case "com.ixvirio.hotspot.LOGOUT_COMPLETED":
                case "com.ixvirio.hotspot.ALIVE":
                case "com.ixvirio.hotspot.NOT_ALIVE":
                case "com.ixvirio.hotspot.ALIVE_STARTED":
                    handleHotspotState(IntentMap.get(action), intent);
                    break;
                case "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY":
                    //
                    // Server asked for a new registration: reset signup and VPN state and forget the device id.
                    //
                    setSignupComplete(false);
                    setVpnRegistered(false);
                    // The device id is overwritten with null, and apply() writes it
                    // asynchronously.
                    prefs = mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = prefs.edit();
                    saveString(spe, "device-id", null);
                    spe.apply();
                    registrationStateChanged("unknown", false);
                    break;
                case "com.ixvirio.hotspot.REGISTRATION_CHANGE":
                    String state = intent.getStringExtra("registered");
                    Hotspot.hotspotLog("HotspotService", "Registration state: " + state);
                    registrationStateChanged(state, true);
                    // The alive-check timer restarts on every registration change.
                    mAliveCheckStart = System.currentTimeMillis();
                    break;
                case "com.ixvirio.hotspot.SOFTWARE_UPDATE":
                    HotspotNotificationManager.getInstance().displayUpdateNotification(R.drawable.ds_status_alert, intent);
                    break;
                case "com.ixvirio.hotspot.CONFIG_UPDATE":
                    handlePolicyUpdates(context,intent);
                    break;
                case "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE":
                    {
                        boolean success = intent.getBooleanExtra("success", false);
                        if (success) {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "Successful device properties update.  Clearing update flag.");
                            setDevicePropertiesNeedUpdate(context, false);
                        } else {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "Device properties update failed; will try again later");
                        }
                        // The counter is decremented and signup finished on both success and
                        // failure, so this intent must arrive once for each update it pairs with.
                        decrementOutstandingThreads("Hotspot Register (Update)");
                        finishSignup(true);
                        break;
                    }
            }
        }
        private void handlePolicyUpdates(Context context, Intent intent) {
            HotspotPolicy old_policy;
            mHotspotPolicy.reloadPolicy();
            Hotspot.CoreConfiguration cfg  = initializeCoreConfig();
            mHotspot.reloadHotspotPolicy(cfg);

            mLowCostMode.refreshPolicy(mHotspotPolicy);
            try {

                Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());
                // old_policy is built after reloadPolicy() and is the baseline for every "changed"
                // test below. A block runs only when the old and new value of its key differ, so
                // resending an unchanged policy leaves those blocks idle.
                old_policy = new HotspotPolicy(mContext, true);
                Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + old_policy.toString());
                TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
                TrafficStats.setAllStatsPolicies( mHotspotPolicy.getDictOfDicts("traffic-stats"));
                int new_cpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
                // EWFN_CPID is assigned before cpidChanged() runs, so that check sees the new
                // value.
                if (new_cpid != EWFN_CPID){
                    EWFN_CPID = new_cpid;
                    if (cpidChanged()){
                        handleCpidChange();
                    }
                }
                if (mHotspotConnectionHistory != null) {
                    int newcap = mHotspotPolicy.getValueInteger("connection-history-capacity");
                    // A zero or negative capacity from policy is ignored and the current capacity
                    // is kept.
                    if (newcap > 0 && mHotspotConnectionHistory.getCapacity() != newcap) {
                        mHotspotConnectionHistory.setCapacity(newcap);
                    }
                }
                mWifiQoEOverride.updatePolicy();
                mIntelligentNetworkManager.updatePolicy();
                //
                // Disable notifications if config is set false
                //
                HotspotNotificationManager nmgr = HotspotNotificationManager.getInstance();
                if (!nmgr.notificationsEnabled()) {
                    nmgr.hideNotification(true);
                }
                //
                // Enable/disable throughput test if mentioned in the policy
                //
                if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
                    mHotspotStatistics.scheduleThroughputTest();
                } else {
                    mHotspotStatistics.cancelThroughputTest();
                }
                //
                // Enable/disable location history module if mentioned in the policy
                //
                if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && haveLocationPermission()) {
                    if (mHotspotConnectionHistory == null) {
                        Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
                        // Both size arguments get the same policy capacity value.
                        mHotspotConnectionHistory = new HotspotConnectionHistory(
                            mHotspotPolicy.getValueInteger("connection-history-capacity"),
                            mHotspotPolicy.getValueInteger("connection-history-capacity"),
                            false,
                            false,
                            Hotspot.deviceId());
                        // With CVN disabled, a connection-state update is pushed once right after
                        // the history is created.
                        if (cvnDisabled()) {
                            handleConnectionHistoryConnectionStateChange(null);
                        }
                    } else if (mHotspotConnectionHistory.isDisabled()) {
                        mHotspotConnectionHistory.reopen(false);
                        mHotspotConnectionHistory.setDisabled(false);
                    }
                } else if (!mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
                    if (mHotspotConnectionHistory != null) {
                        mHotspotConnectionHistory.setDisabled(true);
                        mHotspotConnectionHistory.removeDatabase();
                    } else {
                        HotspotConnectionHistory.removeDatabase(mServiceContext);
                    }
                }

                //
                // If max shade has changed, update core and clear Blacklist
                //
                if (old_policy.getValueInteger("max-grey-shade")
                    != mHotspotPolicy.getValueInteger("max-grey-shade")) {
                    // The core gets the new shade first. Then T&C state and the blacklist are
                    // cleared so entries judged under the old shade go away.
                    mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
                    // Now clear the blacklist
                    Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
                    clearTCState();
                    getScanList().clearBlacklist();
                }
                //
                // If passive mode has changed then update core and UI
                //
                if (old_policy.getValueInteger("passive")
                    != mHotspotPolicy.getValueInteger("passive")) {
                    boolean mode = false;

                    int configmode = mHotspotPolicy.getValueInteger("passive");
                    boolean passiveModeDefault = context.getResources().getBoolean(R.bool.ds_passive_mode_default);
                    //
                    //  Passive mode, config values: 1 = on, 0 = off -1 = default
                    //  For default use the build resource value
                    //
                    if (configmode < 0) {
                        mode = passiveModeDefault;
                    } else if (configmode > 0) {
                        mode = true;
                    }

                    setPassiveMode(mode);
                    Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + mode);
                    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
                    if (mode) {
                        mOftSeenStore.reset();
                        // -1 with true clears every network from the preferred list.
                        trimPreferredList(-1, true);        // Remove all networks
                        cancelQosTest();
                        hnm.hideNotification(true);
                        hnm.hideTCNotification();
                        if (!persistentPostLoginMessages()) {
                            hnm.hidePostLoginNotification();
                        }
                        updateUI(old_policy);
                    } else {
                        hnm.showNotification();
                        updateUI(old_policy);
                        if (!mLowCostMode.getOneQosPerSessionEnabled()){
                            activeQosTest();
                        }
                    }
                    // XRadio on/off follows passive mode.
                    mHotspotRadioControl.turnRadioControl(!mode);
                }
                //
                // Handle change in CVN disabled (or change in passive mode as follows CVN)
                //
                if (old_policy.getValueBoolean("cvn-disabled")
                    != mHotspotPolicy.getValueBoolean("cvn-disabled")) {
                    // Only a positive passive value counts here. -1 counts as not passive whatever
                    // the build default is.
                    boolean new_mode = (mHotspotPolicy.getValueBoolean("cvn-disabled")
                        || (mHotspotPolicy.getValueInteger("passive") > 0));
                    if (new_mode) {
                        // Now disabled
                        trimPreferredList(-1, true);        // Remove all networks
                        Hotspot.hotspotLog("HotspotService", "CVN now disabled by policy");
                        updateUI(old_policy);
                        SharedPreferences prefs = HotspotService.this.getSharedPreferences("hotspotservice", 0);
                        // The credential is deleted for the cpid stored in "hotspotservice" prefs,
                        // falling back to EWFN_CPID when none is stored.
                        mHotspot.hotspotCredentialDelete(prefs.getInt("cpid", EWFN_CPID));
                    } else {
                        // Now enabled
                        Hotspot.hotspotLog("HotspotService", "CVN now enabled by policy");
                        updateUI(old_policy);
                        if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
                            Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
                            // This return leaves handlePolicyUpdates at once. It skips the rest of
                            // the policy steps, the carrier check and the receiver re-registration
                            // at the end.
                            return;
                        }
                    }
                }
                // Update min/max RSSI
                //
                if (old_policy.getValueInteger("rssi-limit-min")
                    != mHotspotPolicy.getValueInteger("rssi-limit-min")
                    || old_policy.getValueInteger("rssi-limit-max")
                    != mHotspotPolicy.getValueInteger("rssi-limit-max")){
                    mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"),
                                                      mHotspotPolicy.getValueInteger("rssi-limit-max"));
                    Hotspot.hotspotLog("HotspotService","mRssiMin/mRssiMax changed: min is "+mHotspotRadioControl.getRssiMin()+" max is "+mHotspotRadioControl.getRssiMax());
                }
                //
                //set radio control periodic check in case policy is changed
                //
                if (old_policy.getValueInteger("radio-control-policy-poll-period")
                    != mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")){
                    // only reschedule while Wi-Fi is off and the periodic check is enabled
                    if (!mWm.isWifiEnabled() &&
                        mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()){
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                }

                //
                //enable or disable radio control in case a newer policy enables or disables it
                //
                if (old_policy.getValueInteger("radio-control-enable-disable")
                    != mHotspotPolicy.getValueInteger("radio-control-enable-disable")){
                    // 0 means off and any other value means on. Each branch switches only when the
                    // current state differs.
                    if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0){
                        if (mHotspotRadioControl.isRadioControlOn()){
                            mHotspotRadioControl.turnRadioControl(false);
                        }
                    }else{
                        if (!mHotspotRadioControl.isRadioControlOn()){
                            mHotspotRadioControl.turnRadioControl(true);
                        }
                    }
                }
                //
                // Remove networks that are no longer in the partner preferred networks list
                //
                String pold = old_policy.getValueString("preferred-partners-networks");
                String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");
                // Both lists are comma-separated. trim() strips only the ends, so "a, b" yields
                // the entry " b". Entries match by exact string. Example: old "a,b,c", new "a,c"
                // removes only b.
                if ((pold != null) && (pnew != null)) {
                    if (!pold.equals(pnew)) {
                        String[] oldssids = pold.trim().split(",");
                        String[] newssids = pnew.trim().split(",");
                        for (String ossid : oldssids) {
                            boolean found = false;
                            for (String nssid : newssids) {
                                if (nssid.equals(ossid)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);
                                removeNetwork(new SSID(ossid), false);
                            }
                        }
                    }
                } else {
                    // New list absent: every old entry is removed. Old list absent: nothing is
                    // removed.
                    if (pold != null) {
                        String[] oldssids = pold.trim().split(",");
                        for (String ossid : oldssids) {
                            Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);
                            removeNetwork(new SSID(ossid), false);
                        }
                    }
                }
                //
                // And finally allow UI to update
                //
                updateUI(old_policy);
                //
                //see if the safetynet property has changed
                //
                boolean enabled_old = old_policy.getValueBoolean("safetynet-enabled");
                boolean enabled_new = mHotspotPolicy.getValueBoolean("safetynet-enabled");
                // VPN setup or teardown happens only when the flag flips. Registration is skipped
                // if already registered.
                if (enabled_new && !enabled_old){
                    if (!getVpnRegistered()){
                        initVPNController();
                        Hotspot.hotspotLog("HotspotService","VPN: SafetyNet switched on by new policy - registering for VPN  ");
                        registerForVpn();
                    }
                } else if (!enabled_new && enabled_old){
                    deinitVPNController();
                }
                //
                // Handle policy changes for auto credentials
                //
                HotspotAutoCredentialHandler.getInstance().handlePolicyChange(old_policy);

                //
                // Handle updates to the Blackhole state
                //
                Blackhole.getInstance().updatePolicy();
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "update config error: " + e.toString());
                Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
            // If the carrier is not allowed, all notifications are hidden and InvalidCarrier goes
            // only to this app's package. The receiver is not re-registered in that case.
            if (!HotspotRadioControl.isCarrierAllowed(mContext)) {
                HotspotNotificationManager.getInstance().hideNotification (true);
                HotspotNotificationManager.getInstance().hideTCNotification();
                HotspotNotificationManager.getInstance().hidePostLoginNotification();
                Intent newIntent = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");

                newIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(newIntent);
            } else {
                try {
                doDbUpdateCheck();
                } catch (Exception e) {
                Hotspot.hotspotLogStackTrace("HotspotService", e);
                }

                // Unregister comes first, so register() never adds this receiver a second time.
                unregister();
                register();
            }
        }

        /**
         * Registered through LocalBroadcastManager, so these actions are received only from
         * broadcasts sent within this process. Keep this list in step with the cases in
         * processIntent.
         */
        public void register() {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
            intentFilter.addAction("com.ixvirio.hotspot.ALIVE");
            intentFilter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
            intentFilter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
            intentFilter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
            intentFilter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
            intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
            intentFilter.addAction("com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE");
            intentFilter.addAction("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_FAILED");
            intentFilter.addAction("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_SUCCESSFUL");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            lbm.registerReceiver(this,intentFilter);
        }

        public void unregister() {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            lbm.unregisterReceiver(this);
        }
    }

}
