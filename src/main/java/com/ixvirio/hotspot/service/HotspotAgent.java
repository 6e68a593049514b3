/*
 * Receives system and app broadcasts, filters them, and turns most of them into an explicit intent
 * for the hotspot service in this package. Each call first sets up logging. It then stops early,
 * hiding notifications, if the peer app is installed or the carrier is not allowed. On Android O
 * and up with a target API of O or higher, it also stops for every action except four, and those
 * four never start the service. A chain of action checks either handles the broadcast here and
 * returns (starting an activity, a browser or a wifi scan), or builds one service intent that is
 * pinned to this package and started at the end. The wifi network state and SSID are kept across
 * broadcasts in the "hotspotservice" shared preferences, so only real changes wake the service.
 */
package com.ixvirio.hotspot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;

/**
 * Responds to requests from external code and sends requests to the
 * Hotspot Service found in the same package.
 * 
 */
public class HotspotAgent extends BroadcastReceiver {

    /**
     * Tag attached to every log line written by this receiver.
     */
    private static final String TAG = "HotspotAgent";

    /**
     * Public no-argument constructor, since the platform creates the receiver instance itself.
     */
    public HotspotAgent() {
        // Nothing Here
    }

    /**
     * Dispatches on the intent action; siSendIntent stays null for unlisted actions and for
     * ignored cases, and then nothing is forwarded to the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Always init the logging at the top of the onReceive()
        // so critical early logs will not be missed.
        Hotspot.initLogging(context);

        // safety check for the existence of the peer APK.
        if (HotspotUtil.isPeerAppInstalled(context)) {
            // While the peer app is present this receiver acts on nothing. All three kinds of
            // notification are hidden before returning, so none stays visible.
            Hotspot.hotspotLog(TAG, "Peer app installed; aborting");
            // make sure no notifications remain as they may be stale
            HotspotNotificationManager notificationManager =
                    HotspotNotificationManager.getInstance();
            // The same singleton is fetched again on the next two lines; all three calls go to one
            // manager.
            notificationManager.hideNotification(false);
            HotspotNotificationManager.getInstance().hidePostLoginNotification();
            HotspotNotificationManager.getInstance().hideTCNotification();
            return;
        }

        // Same teardown as the peer-app case, used when HotspotRadioControl rejects the SIM's
        // carrier.
        if (!HotspotRadioControl.isCarrierAllowed(context)) {
            Hotspot.hotspotLog(TAG, "Incompatible SIM; aborting");
            // hide possible notifications and return
            HotspotNotificationManager notificationManager =
                    HotspotNotificationManager.getInstance();
            notificationManager.hideNotification(false);
            HotspotNotificationManager.getInstance().hidePostLoginNotification();
            HotspotNotificationManager.getInstance().hideTCNotification();
            return;
        }

        // Provide the log directory needed by HotspotService.
        HotspotService.initLog(context);

        // Intent forwarded to the service, if any
        Intent siSendIntent = null;

        // Decode intent action
        String intentAction = intent.getAction();
        Hotspot.hotspotLog(TAG, "Received: " + intentAction);

        // Bail out on Android O when targetApi >= Android O,
        // since service start via intent is not possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                HotspotUtil.targetApi(context) >= Build.VERSION_CODES.O &&
                !intentAction.equals("com.ixvirio.hotspot.DO_DISPLAY_TC") &&
                !intentAction.equals("com.ixvirio.hotspot.DO_UPDATE") &&
                !intentAction.equals("com.ixvirio.hotspot.DO_MANUAL_LOGIN") &&
                !intentAction.equals("com.ixvirio.hotspot.DO_SCAN")) {
            // The four exempt actions only start an activity, a browser or a scan and then return,
            // so they never reach startService and still work here.
            Hotspot.hotspotLog(TAG, "[Oreo]: Aborting (service start via intent unsupported)");
            return;
        }

        // Each branch maps one incoming action to one service action. Branches ending in return
        // handle the broadcast without the service.
        if (intentAction.equals("com.ixvirio.hotspot.SchedulerAlarmEvent")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired");
        } else if (intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.WiFiState");
            // The wifi state is copied as an int, and WIFI_STATE_UNKNOWN is sent when the
            // broadcast has no state extra.
            int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            siSendIntent.putExtra(WifiManager.EXTRA_WIFI_STATE, extra);
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_LOGIN")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
            // manual_login marks this login as requested by the user, unlike the login after an
            // upgrade further down, which sets upgrade instead.
            siSendIntent.putExtra("manual_login", true);
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_LOGOUT")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.Logout");
        } else if (intentAction.equals("android.intent.action.USER_PRESENT")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.UserActivity");

        } else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.BootCompleted");
        } else if (intentAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // PACKAGE_REPLACED fires for any package, and its data URI has the form
            // package:<name>. Only a replacement of this app itself triggers a login, with upgrade
            // set to true.
            Uri pkgData = intent.getData();
            String pkgName = pkgData.getSchemeSpecificPart();

            if (pkgName.equals(context.getPackageName())) {
                siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
                siSendIntent.putExtra("upgrade", true);
            }
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_DISPLAY_TC")) {
            // Opens HotspotDisplayTCActivity with all extras of the broadcast copied over.
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            Intent startIntent = new Intent();

            startIntent.setClassName(context.getPackageName(), HotspotDisplayTCActivity.class.getName());
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtras(intent);

            Hotspot.hotspotLog(TAG, "Starting activity: "
                    + startIntent.getAction());

            context.startActivity(startIntent);

            return;

        } else if (intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Only mobile and VPN types are forwarded here. Any other type leaves siSendIntent
            // null; wifi changes are handled by the NETWORK_STATE_CHANGED_ACTION branch below.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            int type = info.getType();

            Hotspot.hotspotLog(TAG, 4, "CONNECTIVITY_ACTION: type = "
                    + type + ", NetworkInfo = " + info);

            if (type == ConnectivityManager.TYPE_MOBILE) {
                siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.NetworkState");
                Hotspot.hotspotLog(TAG, "Sending connectivity event for mobile net");
            } else if (type == ConnectivityManager.TYPE_VPN) {
                siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.VpnState");
                // The full NetworkInfo goes along, so the service can inspect the VPN's state
                // itself.
                siSendIntent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
            }
        } else if (intentAction.equals("com.ixvirio.hotspot.MOBILE_CONNECTED_ACTION")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.NetworkState");
            Hotspot.hotspotLog(TAG, "Sending connectivity event for mobile net (from request PI)");
        } else if (intentAction.equals("com.ixvirio.hotspot.CONNECTIVITY_EVENT_VPN")) {
            // only handled on API 22 and up
            if (Build.VERSION.SDK_INT >= 22) {
                // The Network object is forwarded under the same extra key. Below API 22 this
                // broadcast is dropped without forwarding.
                siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.VpnState");
                Network network = intent.getParcelableExtra("android.net.extra.NETWORK");
                siSendIntent.putExtra("android.net.extra.NETWORK", network);
            }
        } else if (intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // Compares the new wifi state with the one stored by the previous broadcast, so
            // repeated broadcasts with an unchanged state do not wake the service.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State newState = info.getState();
            NetworkInfo.DetailedState detailedNewState = info.getDetailedState();
            NetworkInfo.State lastState = lastState(context);
            SSID lastSsid = getLastSsid(context);
            SSID currentSsid = null;

            /*
             * Update SSID if connected, or clear it if disconnected.
             */
            if (NetworkInfo.State.CONNECTED == newState) {
                // The stored SSID is refreshed on CONNECTED and removed on DISCONNECTED. lastSsid
                // was read before this write, so the comparison below still sees the previous
                // network.
                currentSsid = SSID.getCurrentSSID(context);
                setLastSsid(context, currentSsid);
            } else if (NetworkInfo.State.DISCONNECTED == newState) {
                setLastSsid(context, null);
            }

            // Example: stored DISCONNECTED and new CONNECTED saves CONNECTED and wakes the
            // service. Stored CONNECTED and new CONNECTED wakes it only if the SSID differs. Any
            // other repeat, such as CONNECTING twice, is only logged.
            if (newState != lastState) {
                setLastState(context, newState);
                siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.WifiNetworkState");
                siSendIntent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);

                Hotspot.hotspotLog(TAG, 4,
                        "Wake service for wifi state change. New state: " + newState + "/"
                                + detailedNewState + ", last state: " + lastState);
            } else if ((NetworkInfo.State.CONNECTED == newState)
                    && (NetworkInfo.State.CONNECTED == lastState)) {
                /*
                 * We're still connected but the new and old SSIDs may differ.
                 */
                if (((null != lastSsid) && !lastSsid.compareTo(currentSsid, 3))
                        || ((null == lastSsid) && (null != currentSsid))) {
                    // Wakes the service when a stored SSID fails compareTo with argument 3 against
                    // the current one, or when nothing was stored and an SSID is now known. This
                    // covers moving between networks without passing through DISCONNECTED.
                    siSendIntent = new Intent(
                            "com.ixvirio.hotspot.HotspotService.WifiNetworkState");
                    siSendIntent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);

                    Hotspot.hotspotLog(TAG, 4,
                            "Wake service for wifi change without state change. New state: "
                                    + newState + "/" + detailedNewState + ", last state: "
                                    + lastState);
                } else {
                    Hotspot.hotspotLog(TAG, 4,
                            "Not waking service for wifi state change. New state: " + newState + "/"
                                    + detailedNewState + ", last state: " + lastState);
                }
            } else {
                Hotspot.hotspotLog(TAG, 4,
                        "Not waking service for wifi state change. New state: " + newState + "/"
                                + detailedNewState + ", last state: " + lastState);
            }
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_UPDATE")) {
            // Launch the Browser intent to download the update.
            String updateUrl = intent.getStringExtra("url");

            // Without a url extra nothing is opened. The url is trimmed before parsing, so
            // surrounding whitespace does not end up in the URI.
            if (updateUrl == null) {
                Hotspot.hotspotLog(TAG, "No update URL found");
                return;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.trim()));
            browserIntent = browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
            // The main notification is hidden once the browser has been launched.
            HotspotNotificationManager.getInstance()
                    .hideNotification(false);

            return;

        } 
            else if (intentAction.equals("android.net.wifi.WIFI_AP_STATE_CHANGED") ) {
                
                // The access point state is read from the selected WiFiManager when the broadcast
                // arrives, not taken from the broadcast's extras. When no manager is selected,
                // nothing is forwarded.
                WiFiManager wifrmgr = HotspotRadioControl.selectWiFiManager(context); 
                
                if (wifrmgr != null) {
                    siSendIntent =  new Intent("com.ixvirio.hotspot.HotspotService.APState");
                    siSendIntent.putExtra("enabled", wifrmgr.isWifiApEnabled());
                }                
            
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
            // All extras of the broadcast are copied, so the service gets the same data the sender
            // supplied.
            siSendIntent.putExtras(intent);
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared");
        } else if (intentAction.equals(Intent.ACTION_SHUTDOWN)) {
            // received when the android system shuts down
            HotspotService service = HotspotService.getInstance();
            if (service != null) {
                // While the service instance exists, its session reporter updates its counter
                // values here, before the SystemShutdown intent is sent as well. When the service
                // is null, only the intent is sent.
                HotspotSessionReporter hsReporter = service.getHotspotSessionReporter();
                hsReporter.getUpdatedCounterValues(false);
            } else {
                Hotspot.hotspotLog(TAG, "HotspotSessionReporter: service was null.");
            }
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.SystemShutdown");
        } else if (intentAction.equals(Intent.ACTION_POWER_CONNECTED)) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerConnected");
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED")) {
            // received if the user cancelled ds eula notification
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.EULANoticeCleared");
        } else if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerDisconnected");
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm");
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_MANUAL_LOGIN")) {
            // The portal address comes from a string resource and opens in a browser task; the
            // service is not involved.
            String portalUrl = context.getString(R.string.ds_wifi_manual_login_url);

            Intent loginIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl));
            loginIntent = loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(loginIntent);
            HotspotNotificationManager.getInstance()
                    .hideNotification(false);

            return;

        } else if (intentAction.equals("com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM")) {
            // Received an alarm to disable the radio due to a poor signal.

            int timerType = intent.getIntExtra("type", -1);

            // The type extra defaults to -1 when the alarm carries none, and it is passed on
            // unchanged.
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired");
            siSendIntent.putExtra("type", timerType);

        } else if (intentAction.equals("com.ixvirio.hotspot.AlarmTaskAction")) {
            String task = intent.getStringExtra("task");

            // An alarm without a task extra is dropped, so the service never gets an AlarmTask
            // with a null task.
            if (task != null) {
                siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.AlarmTask");
                siSendIntent.putExtra("task", task);
            }

        } else if (intentAction.equals("com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
        } else if (intentAction.equals("com.ixvirio.hotspot.DO_SCAN")) {
            // The scan is started directly in this receiver, and the method returns without
            // contacting the service.
            WiFiManager wifrmgr = HotspotRadioControl.selectWiFiManager(context);
            if (wifrmgr != null) {
                wifrmgr.startScan();
            }
            return;
        } else if (intentAction.equals("android.intent.action.AIRPLANE_MODE")) {
            // received when the user enables/disables airplanemode
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.AirplaneModeChange");
            // Copying the extras passes the platform's airplane mode state on to the service.
            siSendIntent.putExtras(intent);
        } else if (intentAction.equals("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT")) {
            // May return null, in which case nothing is forwarded.
            siSendIntent = handleOftSeenHotspot(context, intent);

        } else if (intentAction.equals("com.ixvirio.hotspot.bha.DO_BLACKHOLE_NOTIFY")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.bha.service.DoBlackholeNotify");
            siSendIntent.putExtras(intent);
        } else if (intentAction.equals("com.ixvirio.hotspot.ACTIVE_APP")) {
            siSendIntent = new Intent("com.ixvirio.hotspot.HotspotService.ActiveApp");
            siSendIntent.putExtras(intent);
        }

        // setPackage makes the intent explicit to this app, so only this package's service can
        // receive it.
        if (siSendIntent != null) {
            Hotspot.hotspotLog(TAG, "Sending action: " + siSendIntent.getAction());
            siSendIntent.setPackage(context.getPackageName());
            context.startService(siSendIntent);
        }
    }

    /**
     * Returns the state of the connection that was saved in shared preferences.
     * 
     * @param ctx
     *            The Context making the request.
     * @return The connection state.
     */
    private NetworkInfo.State lastState(Context ctx) {
        // Defaults to UNKNOWN before anything is stored. The stored string must be a
        // NetworkInfo.State name, as written by setLastState.
        SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        String stateStr = sp.getString("last-network-state", NetworkInfo.State.UNKNOWN.name());
        return NetworkInfo.State.valueOf(stateStr);
    }

    /**
     * Sets the connection state that is saved in shared preferences.
     * 
     * @param ctx
     *            The Context making the request.
     * @param state
     *            The connection state.
     */
    private void setLastState(Context ctx, NetworkInfo.State state) {
        SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Stores the enum name so that lastState can rebuild it with valueOf. apply() writes in
        // the background and does not report failures.
        edit.putString("last-network-state", state.name());
        edit.apply();
    }

    /**
     * Returns the SSID that was saved in shared preferences.
     * 
     * @param ctx
     *            The Context making the request.
     * @return The SSID.
     */
    private SSID getLastSsid(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // Both keys must be present; if either one is missing, null is returned, which onReceive
        // treats as no previous network.
        String ssid = sp.getString("last-ssid", null);
        String bssid = sp.getString("last-bssid", null);

        // The pair is rebuilt in the same form setLastSsid wrote it: the hex SSID and the BSSID.
        return ((ssid != null) && (bssid != null)) ? new SSID(ssid, bssid) : null;
    }

    /**
     * Sets the SSID that is saved in shared preferences.
     * 
     * @param ctx
     *            The Context making the request.
     * @param ssid
     *            The SSID.
     */
    private void setLastSsid(Context ctx, SSID ssid) {
        SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        if (null == ssid) {
            edit.remove("last-ssid");
            edit.remove("last-bssid");
        } else {
            // The hex form of the SSID is stored, not a display string, so reading it back gives
            // the same value that was written.
            edit.putString("last-ssid", ssid.getHexSsid());
            edit.putString("last-bssid", ssid.getBssid());
        }

        edit.apply();
    }

    /**
     * Key names for the preference entries that the methods above read and write using the same
     * literal strings.
     */
    private static final String LAST_NETWORK_STATE = "last-network-state";
    private static final String LAST_SSID = "last-ssid";
    private static final String LAST_BSSID = "last-bssid";

    /**
     * Returns true when the ds_global_tc_required resource is false. Otherwise it returns true
     * only when global-tc-accepted is stored as exactly 1, with 0 used when the key is absent.
     */
    private static boolean isEulaAccepted(Context context) {
        // If global T&C is not required then return true. If it is required
        // then check if it was accepted previously.
        if (!context.getResources().getBoolean(R.bool.ds_global_tc_required)) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE);
        int accepted = prefs.getInt("global-tc-accepted", 0);
        return (accepted == 1);
    }

    /**
     * With popup mode 0 the notification manager shows the notice and null is returned. With mode
     * 1 the extras are forwarded to the service as TriggerOftSeenHotspotFlow. Any other mode
     * returns null. The notification-shown counter is incremented in every case.
     */
    private Intent handleOftSeenHotspot(Context context, Intent intent) {
        Intent siSendIntent = null;

        String ssid = intent.getStringExtra("ssid");

        /*
         * Check if the popup should be displayed directly or through the notification manager
         */
        if (HND.popupMode() == 0) {
            HotspotNotificationManager.getInstance().displayHNDNotification(intent, ssid);
        } else if (HND.popupMode() == 1) {
            // The ssid extra is logged through unhexString, which expects it in hex form.
            Hotspot.hotspotLog(TAG, "Direct HND popup for ssid " + CoreUtils.unhexString(ssid));
            siSendIntent = new Intent(
                    "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
            siSendIntent.putExtras(intent);
        }

        HotspotHNDReport.incCounter(context, "notification-shown");

        return siSendIntent;
    }

}
