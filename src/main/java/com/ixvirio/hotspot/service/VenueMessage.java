package com.ixvirio.hotspot.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * VenueMessage takes care of checking to see if a venue message exists for a user. This
 * message can be an advertisement or welcome message.
 * The algorithm is:
  => processScanList(service, scanList)
  =====================================
   ## see _processScanList(service, scanList)
 */
public class VenueMessage {
    private static final String TAG = "VenueMessage";
    public static final String SETTINGS_BUNDLE = "venuemessagesettings";
    private static final String KEY_VENUE_MESSAGE_LAST_SUCCESSFUL_CHECK =
            "venue_message_last_successful_check";
    private static final String KEY_VENUE_LAST_SCAN_CHECK = "venue_last_scan_check";

    private static final int VENUE_SCAN_BASE_INTERVAL = 60 * 1000;
    private static final int VENUE_SCAN_MULTIPLIER = 2;
    private static final int VENUE_SCAN_MAX_INTERVAL = 5 * 60 * 1000;

    private static final int DEFAULT_MAX_PASSIVE_AGE = 60;  // seconds

    private static final int VENUE_MESSAGE_RSSI_MIN_DEFAULT = 0;  // No filter
    private static final int VENUE_MESSAGE_CHECK_PERIOD = 0;

    public static final String KEY_VENUE_MESSAGE_ENABLED  = "venue_message_enabled";
    public static final String KEY_VENUE_MESSAGE_SOUND  = "venue_message_sound";
    private static final String KEY_VENUE_LAST_SSID = "venue_last_ssid";
    private static final String KEY_VENUE_LAST_BSSID = "venue_last_bssid";
    private static final String KEY_VENUE_SCAN_INTERVAL = "venue_last_scan_interval";

    private static final String SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES =
            "proximity-persistent-venue-messages";

    // Helper class to return result of post login message processing
    static class PLMResult {
        String mMsg = null;
        boolean mAttempted = false;
        public PLMResult(String msg, boolean attempted) {
            mMsg = msg;
            mAttempted = attempted;
        }
    }

    //
    // Helpers to retrieve the last SSID and BSSID we processed a venue message lookup for
    //
    private static String getLastSsid() {
        try {
            Context ctx = HotspotService.getInstance();
            SharedPreferences sharedPrefs =
                    ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            return sharedPrefs.getString(KEY_VENUE_LAST_SSID, "");
        } catch (Exception ex) {
            return "";
        }
    }

    private static String getLastBssid() {
        try {
            Context ctx = HotspotService.getInstance();
            SharedPreferences sharedPrefs =
                    ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            return sharedPrefs.getString(KEY_VENUE_LAST_BSSID, "");
        } catch (Exception ex) {
            return "";
        }
    }

    static boolean lastSsidMatchesCurrent() {
        try {
            return getLastSsid().equals(HotspotService.getInstance().getCurrentSsid());
        } catch( Exception ex ) {
            return false;
        }
    }

    static boolean lastBssidMatchesCurrent() {
        try {
            return getLastBssid().equals(HotspotService.getInstance().getCurrentBssid());
        } catch( Exception ex ) {
            return false;
        }
    }

    //
    // Helpers to store the SSID and BSSID we are processing a venue message lookup for
    //
    private static void setLastSsid(String ssid) {
        try {
            Context ctx = HotspotService.getInstance();
            SharedPreferences sharedPrefs =
                    ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_VENUE_LAST_SSID, ssid);
            editor.apply();
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Failed to save last SSID: " + ex.toString() );
        }
    }

    private static void setLastBssid(String bssid) {
        try {
            Context ctx = HotspotService.getInstance();
            SharedPreferences sharedPrefs =
                    ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_VENUE_LAST_BSSID, bssid);
            editor.apply();
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Failed to save last BSSID: " + ex.toString());
        }
    }

    private static void setLastSsid() {
        setLastSsid(HotspotService.getInstance().getCurrentSsid());
    }

    private static void setLastBssid() {
        setLastBssid(HotspotService.getInstance().getCurrentBssid());
    }

    //
    // Checks to see if the user has enabled/disabled venue messages
    //
    static boolean featureEnabled(Context appCtx) {
        try {
            HotspotPolicy p = HotspotService.getInstance().getHotspotPolicy();
            if (p.isUserSettable("venue-feature-enabled")) {
                SharedPreferences settings =
                        appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                return settings.getBoolean(KEY_VENUE_MESSAGE_ENABLED, true);
            } else {
                return p.getValueBoolean("venue-feature-enabled");
            }
        } catch (Exception ex) {
            return false;
        }
    }

    //
    // VenueMessage Sound handling
    //

    //
    // Play the sound that the user has specified
    //
    public static void playNotification(Context appCtx) {
        try {
            if (featureEnabled(appCtx)) {
                SharedPreferences sharedPrefs =
                        appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                String name = sharedPrefs.getString(KEY_VENUE_MESSAGE_SOUND,"");
                Hotspot.hotspotLog(TAG, "playing: " + name);
                if (name.length() > 0) {
                    Uri notification = Uri.parse(name);
                    Ringtone r = RingtoneManager.getRingtone(appCtx, notification);
                    r.play();
                }
            }
        } catch( Exception ex ) {
            Hotspot.hotspotLog(TAG, ex.toString());
        }
    }

    //
    // Venue Message processing
    //

    //
    // Display the last cached post login message again
    //
    static void replayLastPostLoginInfo() {
        try {
            HotspotService service = HotspotService.getInstance();
            HotspotPostLoginInfo lastPostLoginInfo = service.mPostLoginInfo;
            HotspotNotificationManager.getInstance().displayPostLoginNotification(
                    lastPostLoginInfo.getMessage(), lastPostLoginInfo.getTitle(),
                    lastPostLoginInfo.getURL(), R.drawable.ds_hotspot_post_login_icon, true,
                    getLastSsid(), getLastBssid());
        } catch( Exception ex ) {
        }
    }

    //
    // Retrieve and potentially display a new post login message
    //
    static PLMResult refreshPostLoginMessage(SSID ssidObj, String bssid,
                                             boolean assertDifferent, boolean isConnected) {

        return refreshPostLoginMessage(ssidObj, bssid, assertDifferent, isConnected, false);
    }

    static boolean notificationsAllowed(Context ctx) {
        return (Build.VERSION.SDK_INT >= 19) ?
                NotificationManagerCompat.from(ctx).areNotificationsEnabled() : false;
    }

    private static boolean adsEnabled(HotspotService service) {
        return messagesAllowedByUser(service) && service.getOptInAdsEnabled();
    }

    static boolean messagesAllowedByUser(HotspotService service) {
        return notificationsAllowed(service) && featureEnabled(service);
    }

    static PLMResult refreshPostLoginMessage(SSID ssidObj, String bssid,
                                             boolean assertDifferent,
                                             boolean isConnected,
                                             boolean alwaysSendRequest) {
        String rawmsg = null;
        boolean attempted = false;
        try {
            HotspotService service = HotspotService.getInstance();

            if( adsEnabled(service) ) {
                Hotspot hotspot = service.getHotspot();
                if (alwaysSendRequest) {
                    rawmsg = hotspot.hotspotGetPostLoginMessageAlways(ssidObj.getBytes(), bssid);
                } else {
                    rawmsg = hotspot.hotspotGetPostLoginMessage(ssidObj.getBytes(), bssid);
                }
                attempted = true;
                if (rawmsg != null && rawmsg.length() > 0) {
                    String msg = null;
                    String url = null;
                    try {
                        final String sep = "\u0001";
                        String[] elements = rawmsg.split(sep);
                        if( elements.length > 0) {
                            msg = elements[0];
                        }
                        if( elements.length > 1) {
                            url = elements[1];
                        }
                        if (msg != null) {
                            int idx = msg.indexOf(": ");
                            final String title;
                            if (idx >= 0) {
                                title = msg.substring(0, idx);
                                msg = msg.substring(idx + 2);
                            } else {
                                title = ssidObj.toString();
                            }
                            HotspotNotificationManager hnm =
                                    HotspotNotificationManager.getInstance();
                            HotspotPostLoginInfo lastPostLoginInfo = service.mPostLoginInfo;
                            String hexSsid = ssidObj.getHexSsid();

                            if (isConnected && ((lastPostLoginInfo.getMessage()!= null) ||
                                    (lastPostLoginInfo.getTitle()!= null) ||
                                    (lastPostLoginInfo.getURL() != null))) {
                                // A previous message exists: remember the current network and,
                                // if requested, only display the new message when it differs
                                setLastSsid();
                                setLastBssid();

                                if (assertDifferent) {
                                    if ((lastPostLoginInfo.getMessage() != null &&
                                            !lastPostLoginInfo.getMessage().equals(msg))
                                            || (lastPostLoginInfo.getTitle() != null &&
                                            !lastPostLoginInfo.getTitle().equals(title))
                                            ||(lastPostLoginInfo.getURL() != null &&
                                            !lastPostLoginInfo.getURL().equals(url))) {
                                        hnm.displayPostLoginNotification(msg, title, url,
                                                R.drawable.ds_hotspot_post_login_icon, isConnected,
                                                hexSsid, bssid);
                                    }
                                } else {  // assertDifferent == false
                                    hnm.displayPostLoginNotification(msg, title, url,
                                            R.drawable.ds_hotspot_post_login_icon, isConnected,
                                            hexSsid, bssid);
                                }
                            } else {
                                hnm.displayPostLoginNotification(msg, title, url,
                                        R.drawable.ds_hotspot_post_login_icon, isConnected,
                                        hexSsid, bssid);
                            }
                        }
                    } catch (Exception ex) {
                        Hotspot.hotspotLog(TAG, "Exception processing DNS message: " + rawmsg +
                                " => " + ex.toString());
                        rawmsg = null;
                    }
                } else {
                    Hotspot.hotspotLog(TAG, "Null/zero length venue message from server");
                    rawmsg = null;
                }
            } else {
                Hotspot.hotspotLog(TAG, "Notifications disabled: not requesting a venue message");
            }
        } catch (Exception ex1) {
            Hotspot.hotspotLog(TAG, "Exception refreshing venue message: " + ex1.toString());
        }
        return new PLMResult(rawmsg, attempted);
    }

    private static String constructVenueMessageKey(String ssid, String bssid) {
        return ssid + "_" + bssid;
    }

    private static void addProximityPersistentVenueMessage(String key, int notificationId) {
        // add the key of the stored venue message + notificationId to the JSON object in
        // SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES key to maintain a list of stored
        // venue messages.
        try {
            Context ctx = HotspotService.getInstance();
            SharedPreferences sharedPrefs =
                    ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(sharedPrefs.getString(
                    SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES, "{}"));
            json.put(key, notificationId);
            SharedPreferences.Editor spe = sharedPrefs.edit();
            spe.putString(SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES, json.toString());
            spe.apply();
            Hotspot.hotspotLog(TAG, Log.INFO,
                    "addProximityPersistentVenueMessages - added key: " + key +
                            ", notificationId: " + notificationId);
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "addProximityPersistentVenueMessage - unable to add key: " +
                    key + ", notificationId: " + notificationId);
            Hotspot.hotspotLog(TAG, "Exception: " + ex.toString());
        }
    }

    private static Integer removeProximityPersistentVenueMessage(String key) {
        Integer notificationId = null;
        try {
            Context ctx = HotspotService.getInstance();
            SharedPreferences sharedPrefs =
                    ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(sharedPrefs.getString(
                    SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES, "{}"));
            notificationId = (Integer)json.remove(key);
            SharedPreferences.Editor spe = sharedPrefs.edit();
            spe.putString(SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES, json.toString());
            spe.apply();
            Hotspot.hotspotLog(TAG, Log.INFO,
                    "removeProximityPersistentVenueMessage - removed key: " + key +
                            ", notificationId: " + notificationId);
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "removeProximityPersistentVenueMessage - " +
                    "unable to remove key: " + key);
            Hotspot.hotspotLog(TAG, "Exception: " + ex.toString());
        }
        return notificationId;
    }

    static void clearProximityPersistentVenueMessages(List<ScanEntry> scanList) {
        // Use the scanlist to determine if there is a stored venue message that
        // we are no longer receiving.  If this is the case, remove the stored venue message
        // AND also hide the associated notification.
        Set<String> keySet = new HashSet<String>();
        try {
            Context ctx = HotspotService.getInstance();
            SharedPreferences sharedPrefs =
                    ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(sharedPrefs.getString(
                    SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES, "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()){
                String key = keys.next();
                keySet.add(key);
            }
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "clearProximityPersistentVenueMessage - " +
                    "unable to fetch message list");
            Hotspot.hotspotLog(TAG, "Exception in clearProximityPersistentVenueMessages[1]: " + ex.toString());
            return;
        }

        try {
            //  Remove all the keys that are still in scanList
            if (scanList != null) {
                for (ScanEntry se: scanList) {
                    String ssid = se.ssid.getHexSsid();
                    String bssid = se.bssid;
                    keySet.remove(constructVenueMessageKey(ssid, bssid));
                }
            }

            // Remaining keys are out of date
            for (String key: keySet) {
                Integer notificationId =  removeProximityPersistentVenueMessage(key);
                if (notificationId != null) {
                    Hotspot.hotspotLog(TAG, Log.INFO,
                            "clearProximityPersistentVenueMessages - hiding key: " + key +
                                    ", notificationId: " + notificationId);
                    hideNotificationIcon(notificationId);
                }
            }
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in clearProximityPersistentVenueMessages[2]: " + ex.toString());
        }
    }

    void showNotificationIcon(HotspotService service, String msg, String title, String url,
                              int icon, boolean isConnected, String ssid, String bssid) {
        try {
            Hotspot.hotspotLog(TAG, "feature enabled: " + featureEnabled(service));
            String soundUri = null;
            if (featureEnabled(service)) {
                SharedPreferences prefs =
                        service.getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, 0);
                try {
                    HotspotPolicy policy = service.getHotspotPolicy();
                    boolean playSound = false;
                    if (policy.isUserSettable("venue-message-quiet")) {
                        playSound = true;
                    } else if( !policy.getValueBoolean("venue-message-quiet")) {
                        playSound = true;
                    }
                    if (playSound) {
                        soundUri = prefs.getString(KEY_VENUE_MESSAGE_SOUND, null);
                    }
                } catch( Exception ex ) {
                    Hotspot.hotspotLog(TAG, "Exception checking sound for venue message: " +
                            ex.toString());
                }
            }

            PendingIntent pi;

            if( url != null ) {
                Intent ni = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pi = PendingIntent.getActivity(service, 0, ni, 0);
            } else {
                Intent ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
                ni.setPackage( service.getPackageName() );
                pi = PendingIntent.getBroadcast(service, 0, ni, 0);
            }

            if( title == null )
                title = service.getString(R.string.app_name);

            int notificationId = 101;
            if ((url != null) && service.persistentPostLoginMessages()) {
                int id;
                String vmKey = null;
                VenueMessageUrl vmUrl = VenueMessageUrl.parse(url);
                if (vmUrl == null) {
                    id = url.hashCode();
                } else if (vmUrl.isAd() && vmUrl.hasCampaignId()) {
                    id = vmUrl.mCampaignId.hashCode();
                } else if (vmUrl.isWall() && vmUrl.hasVenueId()) {
                    id = vmUrl.mVenueId.hashCode();
                    vmKey = constructVenueMessageKey(ssid, bssid);
                } else if (vmUrl.isTarget() && vmUrl.hasTargetId()) {
                    id = vmUrl.mTargetId.hashCode();
                    vmKey = constructVenueMessageKey(ssid, bssid);
                } else {
                    id = url.hashCode();
                }
                id = id << 16;
                notificationId |= id;
                if (vmKey != null) {
                    addProximityPersistentVenueMessage(vmKey, notificationId);
                }
                Hotspot.hotspotLog(TAG, Log.INFO,
                        String.format("showNotificationIcon - url: %s, parsed url: %s, " +
                                        "notificationId: 0x%s", url,
                                (vmUrl==null) ? "null" : vmUrl,
                                Integer.toHexString(notificationId)));
            }

            HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
            hnm.sendDisplayIntent(notificationId, title, icon, msg, url, 0L, pi,
                    null, false, true, null, soundUri,
                    -1, null);
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in showNotificationIcon: " + ex.toString());
        }
    }

    static void hideNotificationIcon() {
        hideNotificationIcon(101);
    }

    static void hideNotificationIcon(int id) {
        try {
            HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
            hnm.hideNotification(id);
        } catch (Exception ex) {
        }
    }

    private static class VenueMessageUrl {

        public static final int TYPE_WALL = 0;
        public static final int TYPE_TARGET = 1;
        public static final int TYPE_AD = 2;

        private static final String WALL = "/w";
        private static final String AD = "/a";
        private static final String TARGET = "/t";

        private static final String VENUE_ID = "v";
        private static final String DEVICE_ID = "d";
        private static final String CAMPAIGN_ID = "c";
        private static final String TARGET_ID = "t";

        public int mType;
        public String mVenueId;
        public String mDeviceId;
        public String mCampaignId;
        public String mTargetId;

        private VenueMessageUrl(int type, String venueId, String deviceId, String campaignId,
                                String targetId) {
            mType = type;
            mVenueId = venueId;
            mDeviceId = deviceId;
            mCampaignId = campaignId;
            mTargetId = targetId;
        }

        static VenueMessageUrl parse(String url) {
            VenueMessageUrl vmu = null;
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    String path = uri.getPath();
                    int type = -1;
                    if (WALL.equals(path)) {
                        type = TYPE_WALL;
                    } else if (AD.equals(path)) {
                        type = TYPE_AD;
                    } else if (TARGET.equals(path)) {
                        type = TYPE_TARGET;
                    }
                    if (type != -1) {
                        String venueId = uri.getQueryParameter(VENUE_ID);
                        String deviceId = uri.getQueryParameter(DEVICE_ID);
                        String campaignId = uri.getQueryParameter(CAMPAIGN_ID);
                        String targetId = uri.getQueryParameter(TARGET_ID);
                        vmu = new VenueMessageUrl(type, venueId, deviceId, campaignId, targetId);
                    }
                }
            } catch (Exception ex) {
            }
            return vmu;
        }

        boolean isAd() {
            return mType == TYPE_AD;
        }

        boolean isWall() {
            return mType == TYPE_WALL;
        }

        boolean isTarget() {
            return mType == TYPE_TARGET;
        }

        boolean hasVenueId() {
            return mVenueId != null;
        }

        boolean hasDeviceId() {
            return mDeviceId != null;
        }

        boolean hasCampaignId() {
            return mCampaignId != null;
        }

        boolean hasTargetId() {
            return mTargetId != null;
        }

        @Override
        public String toString() {
            return "{ " + mType + ", " + mVenueId + ", " + mDeviceId
                    + ", " + mCampaignId + ", " + mTargetId +  " }";
        }
    }

    //
    // Processing for Venue Messages
    //

    //
    // Store the time of the last successful venue message lookup
    //
    private static void setLastSuccessfulCheck(Context ctx, long t) {
        SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putLong(KEY_VENUE_MESSAGE_LAST_SUCCESSFUL_CHECK, t);
        spe.apply();
    }

    //
    // Get the time of the last successful venue message lookup
    //
    private static long getLastSuccessfulCheck(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return sp.getLong(KEY_VENUE_MESSAGE_LAST_SUCCESSFUL_CHECK, 0L);
    }

    //
    // Retrieve the RSSI threshold (specified by hotspot policy) for which we are looking for
    // a venue message.  If this parameter cannot be retrieved we return a default of zero which
    // will have the effect of proceeding to look for a venue message for any rssi value.
    //
    private static int getVenueMessageRssiMin() {
        try {
            return HotspotService.getInstance().getHotspotPolicy().getValueInteger(
                    "venue-message-rssi-min", 0);
        } catch (Exception ex) {
            return 0;
        }
    }

    //
    // Reduce the given list of scan entries down to a list eligible for a venue message
    // lookup.  Do this by omitting those APs with an RSSI value below a specified threshold.
    //
    private static List<ScanEntry> selectVenueMessageEligibleScanEntries(
            List<ScanEntry> scanList, int venueMessageRssiMin) {

        List<ScanEntry> allMatches = new ArrayList<>();
        try {
            if (scanList != null && scanList.size() > 0) {
                // Sort scan list so we pick up the best entries (highest signal levels)
                Collections.sort(scanList, new Comparator<ScanEntry>() {
                    @Override
                    public int compare(ScanEntry ap1, ScanEntry ap2) {
                        return ap2.rssi - ap1.rssi;  // Strongest first
                    }
                });

                for (ScanEntry se: scanList) {
                    if (se.rssi < venueMessageRssiMin) {
                        break;
                    }
                    allMatches.add(se);
                }
                Hotspot.hotspotLog(TAG, "Selected " + allMatches.size() +
                        " APs for venue message check");
            }
        } catch( Exception ex ) {
            Hotspot.hotspotLog(TAG, "Exception in selectVenueMessageEligibleScanEntries: " +
                    ex.toString());
        }
        return allMatches;
    }

    private static class Result {
        boolean successful;
        boolean requested;

        Result(boolean successful, boolean requested) {
            this.successful = successful;
            this.requested = requested;
        }
    }

    private static Result processScanEntry(
            AccessPointDB apDb, ArrayList<AccessPointItem> updateList,
            ScanEntry se, long tNow, boolean attemptMessageLookup,
            long venueMessageCheckPeriod, Location location) {

        String postLoginMessage = null;
        boolean timeForCheck = false;
        try {
            String ssid = se.ssid.getHexSsid();
            String bssid = se.bssid;
            int rssi = se.rssi;
            if( ssid == null || bssid == null || bssid.length() != 12) {
                Hotspot.hotspotLog(TAG, "Invalid ssid/bssid in processScanEntry");
                return new Result(false, false);
            }

            Boolean secure;
            try {
                secure = se.isSecure();
            } catch (SecurityUnknownException ex) {
                secure = null;
                Hotspot.hotspotLog(TAG, Log.WARN, String.format(
                        "processScanEntry - no security found for (%s, %s). Missing capabilities?",
                        ssid, bssid));
            }

            AccessPointItem api = apDb.get(ssid, bssid);

            // Only perform a venue message check if the AP is unknown or the check period has elapsed
            if (api == null || (tNow - api.getLastCheck()) >= venueMessageCheckPeriod) {
                timeForCheck = true;
            }

            boolean postLoginMessageAttempted;
            if (attemptMessageLookup && timeForCheck) {
                // the 3rd boolean: "assertDifferent" will suppress posting a notification
                // if a message with the same Title/Message/Url is already being shown
                PLMResult plmResult = refreshPostLoginMessage(se.ssid, bssid,
                        false, false, true);
                postLoginMessage = plmResult.mMsg;
                postLoginMessageAttempted = plmResult.mAttempted;
            } else {
                postLoginMessage = null;
                postLoginMessageAttempted = false;
            }

            if (api == null) {
                if (postLoginMessageAttempted) {
                    if (location != null && secure != null) {
                        api = new AccessPointItem(ssid, bssid,
                                rssi, secure, location,
                                postLoginMessage, tNow);
                    } else {
                        api = new AccessPointItem(ssid, bssid, postLoginMessage, tNow);
                    }
                } else {
                    if( location != null && secure != null) {
                        api = new AccessPointItem(ssid, bssid,
                                rssi, secure, location,
                                null, 0);  // Set last_check to 0 so next check refreshes msg
                    }
                }
                if( api != null ) {
                    updateList.add(api);
                }
            } else {
                int apiRssi = api.getComparableRssi();
                boolean rssiFlag;
                if (location != null) {
                    rssiFlag = (rssi > apiRssi);
                } else {
                    rssiFlag = false;
                }
                if (rssiFlag || postLoginMessageAttempted) {
                    if (rssiFlag) {
                        api.setRssi(rssi);
                        if (secure != null) {
                            api.setSecure(secure);
                        }
                        api.setLocation(location);
                    }
                    if (postLoginMessageAttempted) {
                        api.setMsg(postLoginMessage);
                        api.setLastCheck(tNow);
                    }
                    updateList.add(api);
                }
            }
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in processScanEntry: " + ex.toString());
        }

        boolean attemptSuccessful = postLoginMessage != null && !postLoginMessage.isEmpty();
        return new Result(attemptSuccessful, timeForCheck);
    }

    private static boolean tooSoonToRun(HotspotService service) {
        SharedPreferences sp = service.getSharedPreferences(SETTINGS_BUNDLE,
                Context.MODE_PRIVATE);
        HotspotPolicy policy = service.getHotspotPolicy();
        int baseInterval;
        if (policy != null) {
            baseInterval = policy.getValueInteger(
                    "venue-scan-interval-base",
                    VENUE_SCAN_BASE_INTERVAL);
        } else {
            baseInterval = VENUE_SCAN_BASE_INTERVAL;
        }

        long now = System.currentTimeMillis();
        int interval = sp.getInt(KEY_VENUE_SCAN_INTERVAL, baseInterval);
        long last = sp.getLong(KEY_VENUE_LAST_SCAN_CHECK, 0);
        Hotspot.hotspotLog(TAG, String.format(Locale.US, "Last: %d; " +
                        "Interval: %d; Now: %d", last, interval, now));

        return ((interval + last) > now);
    }

    static void processScanList(HotspotService service, List<ScanEntry> scanList) {
        try {
            if (!tooSoonToRun(service)) {
                _processScanList(service, scanList);
            } else {
                Hotspot.hotspotLog(TAG, "[1] Not checking scan list (too soon after last check)");
            }
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in processScanList[1]: " + ex.toString());
        }
    }

    static void processScanList(HotspotService service, ScanList sl, long minScanEntryAge) {
        try {
            if (!tooSoonToRun(service)) {
                service.processScanResults();
                List<ScanEntry> seList = sl.getActive(minScanEntryAge);
                if (seList != null) {
                    _processScanList(service, seList);
                }
            } else {
                Hotspot.hotspotLog(TAG, "[2] Not checking scan list (too soon after last check)");
            }
        } catch (Exception ex2) {
            Hotspot.hotspotLog(TAG, "Exception in processScanList[2]: " + ex2.toString());
        }
    }

    //
    // driver for refreshing if we are at the right location
    //
    private static void _processScanList(HotspotService service, List<ScanEntry> scanList) {
        try {
            Hotspot.hotspotLog(TAG, "Start: _processScanList()");

            int venueMessageRssiMin = getVenueMessageRssiMin();

            //
            // Select the APs whose signal is strong enough for a venue message lookup.
            //
            List<ScanEntry> vmScanEntries = selectVenueMessageEligibleScanEntries(scanList,
                    venueMessageRssiMin);
            if (vmScanEntries.size() > 0) {
                processAccessPoints(vmScanEntries, true);
            } else {
                Hotspot.hotspotLog(TAG, Log.INFO, "_processScanList - Scanlist is empty; nothing to do.");
            }

            Hotspot.hotspotLog(TAG, "End: _processScanList()");
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in _processScanList: " + ex.toString());
            Hotspot.hotspotLogStackTrace(TAG, ex);
        }
    }

    //
    // driver for refreshing location for connected network
    //
    static void processConnectedAccessPoint(SSID connectedSsid) {
        try {
            // Look for a new message for the connected AP, using a scan entry built from
            // the connected SSID.
            ScanEntry se = new ScanEntry(connectedSsid, connectedSsid.getBssid(),
                    null, 0, System.currentTimeMillis());
            processConnectedAccessPoint(se);
        } catch (Exception ex2) {
            Hotspot.hotspotLog(TAG, "Exception in processConnectedAccessPoint[1]: " + ex2.toString());
            Hotspot.hotspotLogStackTrace(TAG, ex2);
        }
    }

    // driver for refreshing if we are at the right location with a connected AP
    static void processConnectedAccessPoint(ScanEntry se) {
        try {
            Hotspot.hotspotLog(TAG, "Start: processConnectedAccessPoint()");

            ArrayList<ScanEntry> scanList = new ArrayList<ScanEntry>(1);
            scanList.add(se);
            processAccessPoints(scanList, false);  // updateTracking is false

            Hotspot.hotspotLog(TAG, "End: processConnectedAccessPoint()");
        } catch (Exception ex2) {
            Hotspot.hotspotLog(TAG, "Exception in processConnectedAccessPoint[2]: " + ex2.toString());
            Hotspot.hotspotLogStackTrace(TAG, ex2);
        }
    }

    private static Location getLastKnownBestLocation(HotspotService service, long oldestPassive) {
        Location bestLocation = null;
        try {
            if (service.haveLocationPermission()) {
                Hotspot.hotspotLog(TAG, "Have location permission");
                LocationManager lm = service.getLocationManager();
                List<String> matchingProviders = lm.getAllProviders();
                for (String provider: matchingProviders) {
                    Location location = lm.getLastKnownLocation(provider);
                    if (location != null) {
                        if (bestLocation == null) {
                            bestLocation = location;
                        } else {
                            long time = location.getTime();
                            if (time > bestLocation.getTime()) {
                                bestLocation = location;
                            }
                        }
                    }
                }
                //
                // Kick off a new location request if our age is too old.
                //
                if (bestLocation != null && bestLocation.getTime() < oldestPassive) {
                    PendingIntent pi = PendingIntent.getService(
                            service, 1,
                            new Intent("com.ixvirio.hotspot.HotspotService.LocationAvail"),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, pi);
                }
            } else {
                Hotspot.hotspotLog(TAG, "No location permission");
            }
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in getLastKnownBestLocation: " +
                    ex.toString());
            Hotspot.hotspotLogStackTrace(TAG, ex);
        }
        return bestLocation;
    }

    //
    // driver for refreshing if we are at the right location or with a
    // connected AP
    //
    private static void processAccessPoints(List<ScanEntry> scanList,
                                            boolean updateTracking) {
        try {
            HotspotService service = HotspotService.getInstance();
            Context ctx = service.getContext();
            HotspotPolicy policy = service.getHotspotPolicy();
            long tNow = System.currentTimeMillis();

            //
            // Try to get location information. If it is too outdated, it is not used.
            //
            long maxAge = policy.getValueInteger("accesspoint-location-max-age") * 1000;
            long maxPassiveAge = policy.getValueInteger("passive-location-max-age",
                    DEFAULT_MAX_PASSIVE_AGE) * 1000;

            Location location = getLastKnownBestLocation(service, tNow - maxPassiveAge);
            long locationDataAge;
            if (location != null) {
                locationDataAge = tNow - location.getTime();
                if (locationDataAge > maxAge) {
                    Hotspot.hotspotLog(TAG, Log.INFO, "processAccessPoints - " +
                            "Location data too old: " + locationDataAge + "ms.");
                    location = null;
                } else {
                    Hotspot.hotspotLog(TAG, "Using location: " + location.toString());
                }
            } else {
                locationDataAge = 0;
                Hotspot.hotspotLog(TAG, Log.INFO, "processAccessPoints - " +
                        "Location data not available.");
            }

            //
            // Look up venue messages until one is found and record the access points
            // in the access point DB.
            //
            boolean attemptMessageLookup = true;
            long venueMessageCheckPeriod =
                    policy.getValueInteger(
                            "venue-message-check-period",
                            VENUE_MESSAGE_CHECK_PERIOD) * 1000;  // in ms

            int newAccessPoints = 0;
            if (scanList != null && scanList.size() > 0) {
                AccessPointDB apDb = new AccessPointDB();
                if( apDb.dbOpen( ctx, true ) ) {
                    try {
                        ArrayList<AccessPointItem> updateList = new ArrayList<>();
                        for (ScanEntry se: scanList) {
                            Result r = processScanEntry(apDb, updateList, se, tNow,
                                    attemptMessageLookup, venueMessageCheckPeriod, location);
                            boolean attemptSuccessful = r.successful;
                            newAccessPoints += (r.requested ? 1 : 0);
                            if (attemptSuccessful) {
                                setLastSuccessfulCheck(ctx, tNow);
                                attemptMessageLookup = false;
                            }
                        }
                        if (!updateList.isEmpty()) {
                            apDb.update(updateList);
                        }
                    } finally {
                        apDb.dbClose();
                    }
                } else {
                    Hotspot.hotspotLog(TAG, Log.WARN, "processAccessPoints - " +
                            "Unable to open access point DB");
                }
            }

            Hotspot.hotspotLog(TAG, "Found " + newAccessPoints + " new AP(s)");

            //
            // If this call is the result of scan list processing, update scan pacing:
            //	a. If a lookup was due for any AP or the location is older than the
            //		passive maximum age, reset the interval to the base interval.
            //	b. Otherwise multiply the current interval, capped at the maximum.
            //
            if (updateTracking) {
                SharedPreferences sp = service.getSharedPreferences(VenueMessage.SETTINGS_BUNDLE,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();

                int baseInterval = policy.getValueInteger(
                        "venue-scan-interval-base",
                        VENUE_SCAN_BASE_INTERVAL);
                int multiplier = policy.getValueInteger(
                        "venue-scan-interval-multiplier",
                        VENUE_SCAN_MULTIPLIER);
                int maxInterval = policy.getValueInteger(
                        "venue-scan-interval-max",
                        VENUE_SCAN_MAX_INTERVAL);

                if (newAccessPoints <= 0 && locationDataAge <= maxPassiveAge) {
                    // Add the multiplier
                    int newInterval = sp.getInt(KEY_VENUE_SCAN_INTERVAL,baseInterval);
                    newInterval = Math.min(newInterval*multiplier, maxInterval);
                    spe.putInt(KEY_VENUE_SCAN_INTERVAL, newInterval);
                } else {
                    spe.putInt(KEY_VENUE_SCAN_INTERVAL, baseInterval);
                }
                spe.putLong(KEY_VENUE_LAST_SCAN_CHECK, System.currentTimeMillis());
                spe.apply();
            }
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in processAccessPoints: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        }
    }
}
