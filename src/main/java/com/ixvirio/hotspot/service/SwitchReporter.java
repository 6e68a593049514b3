/*
 * Builds JSON reports of switches between Wi-Fi and mobile and keeps only the latest report for
 * each direction until it is read. recordSwitchToWifi and recordSwitchToMobile feed
 * recordANSEvent, which merges a reason code, the connectivity preference, the caller's values and
 * the prefixed mobile and Wi-Fi results. recordEvent stores a report holding only a reason.
 * getLastReportLte and getLastReportWiFi hand a report out once and clear it, while
 * switchToLtePresent and switchToWifiPresent only check for one. flagForCVNNonSelection sets a
 * one-shot flag that the next stored report clears.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchReporter {
    private static final String TAG = "SwitchReporter";

    static final String HDR_KEY_SWITCH_TO_MOBILE = "X-DS-SWITCHM";
    static final String HDR_KEY_SWITCH_TO_WIFI   = "X-DS-SWITCHW";

    private static final String TYPE_WIFI = "type_wifi";
    private static final String TYPE_MOBILE = "type_mobile";

    // JSON keys
    private static final String SWITCH_DIRECTION = "swdir";
    private static final String SWITCH_REASON = "swrsn";

    // current connectivity preference
    private static final String CONNECTION_PREFERENCE = "cpref";

    private static final String SEPARATOR = ",";

    // Keys for WiFi and mobile score values
    public static final String WIFI_LINK_SPEED_SCORE = "wlnk";
    public static final String HISTORIC_SCORE = "whsrc";

    public static final String RSSI_SCORE = "rssi";
    public static final String WIFI_SCORE = "wscr";
    public static final String ESTIMATED_WIFI_SCORE = "wescr";

    public static final String MOBILE_SCORE = "mscr";
    public static final String MOBILE_RSRQ_SCORE = "mrsrq";

    private long mSliderValue;

    private String mLastSwitchToLteReport;
    private String mLastSwitchToWifiReport;

    private boolean mFlagForCVNNonSelection;

    /**
     * Reports carry the ordinal, not the name, so reordering or inserting constants changes the
     * codes that consumers receive.
     */
    enum Reason {ANS, REMEMBERED_NETWORK, LOGIN_FAILURE,
                 BLACKHOLE_AVOIDANCE, OS_DISCONNECT, CVN_NON_SELECTION, RECONNECT};

    enum Switch {TO_MOBILE, TO_WIFI};

    private Queue<String> mReportQueue = new ConcurrentLinkedQueue<String>();

    SwitchReporter() {
        mSliderValue = 0;
    }

    /*
     * Converts a map into a JSON object, or returns null on error.
     */
    private JSONObject serialize2json (Map<String, ?> map) {
        // Wraps JSONObject.put so that a rejected value yields null instead of an exception.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> mm : map.entrySet()) {
                json.put(mm.getKey(), mm.getValue());
            }
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    // The next switch to mobile is reported with the CVN non-selection reason.
    public void flagForCVNNonSelection() {
        mFlagForCVNNonSelection = true;
    }

    public void recordSwitchToWifi(Map<String, Object> ansMap, HashMap<String, Object> mResult) {
        recordANSEvent(Switch.TO_WIFI, ansMap, mResult, null);
    }

    public void recordSwitchToMobile(Map<String, Object> ansMap, HashMap<String, Object>mResult,
                                     HashMap<String, Object> wResult) {
        recordANSEvent(Switch.TO_MOBILE, ansMap, mResult, wResult);
    }

    public void recordANSEvent(Switch swDirection, Map<String, Object> ansMap,
                               HashMap<String, Object> mResult, HashMap<String, Object> wResult) {
        Hotspot.hotspotLog(TAG, "recordANSEvent() - switchDir: " + swDirection);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - ansValues: " + ansMap);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - mobileMap: " + mResult);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - wifiMap: " + wResult);

        Map<String, Object> map = new HashMap<String, Object>();

        // The flag changes only the reason of a switch to mobile. A switch to Wi-Fi still reports
        // ANS, but it clears the flag below.
        if ((swDirection == Switch.TO_MOBILE) && mFlagForCVNNonSelection) {
            map.put(SWITCH_REASON, Reason.CVN_NON_SELECTION.ordinal());
        } else {
            map.put(SWITCH_REASON, Reason.ANS.ordinal());
        }

        // Scales the preference to a whole percentage by truncation: 0.567 becomes 56.7, which the
        // cast turns into 56.
        int connPref = (int) (100.0 * IntelligentNetworkManager.connectivityPreference(HotspotService.getInstance()));
        map.put(CONNECTION_PREFERENCE, connPref);

        // The putAll order decides key collisions: keys in ansMap replace the reason and
        // preference above, and prefixed result keys replace ansMap keys of the same name.
        map.putAll(ansMap);
        // A mobile key "rssi" becomes "mrssi" and a Wi-Fi key "rssi" becomes "wrssi", so both
        // results fit in one flat map.
        mResult = prefixMapKeys("m", mResult);
        wResult = prefixMapKeys("w", wResult);
        if (mResult != null) map.putAll(mResult);
        if (wResult != null) map.putAll(wResult);

        try {
            JSONObject json = serialize2json(map);
            String jsonStr = json.toString();

            Hotspot.hotspotLog(TAG, "Attempting to report " + jsonStr);

            if (swDirection == Switch.TO_MOBILE) {
                mLastSwitchToLteReport = jsonStr;
            }  else {
                mLastSwitchToWifiReport = jsonStr;
            }
            // Cleared only after a report has been stored; if building the JSON throws, the flag
            // stays set for the next switch.
            mFlagForCVNNonSelection = false;

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception handling JSON: " + e.toString());
        }
    }

    // Records a switch with only a reason code (the enum ordinal).
    public void recordEvent(Switch swDirection, Reason reason) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put(SWITCH_REASON, reason.ordinal());

        JSONObject json = serialize2json(map);
        String jsonStr = json.toString();

        Hotspot.hotspotLog(TAG, "Attempting to report " + jsonStr);

        if (swDirection == Switch.TO_MOBILE) {
            mLastSwitchToLteReport = jsonStr;
        }  else {
            mLastSwitchToWifiReport = jsonStr;
        }
        // recordEvent clears the flag too, even though it reports the reason it was given rather
        // than the flag's reason.
        mFlagForCVNNonSelection = false;
    }

    public String getLastReportLte() {
        // Returns a copy and clears the field, so a second call with no new switch in between
        // returns null.
        String tmp = null;
        if (mLastSwitchToLteReport != null) {
            tmp = new String(mLastSwitchToLteReport);
        }
        mLastSwitchToLteReport = null;
        return tmp;
    }

    public String getLastReportWiFi() {
        String tmp = null;
        if (mLastSwitchToWifiReport != null){
            tmp = new String(mLastSwitchToWifiReport);
        }
        mLastSwitchToWifiReport = null;
        return tmp;
    }

    public boolean switchToLtePresent() {
        // Checks for a pending report without consuming it, unlike getLastReportLte.
        return (mLastSwitchToLteReport != null);
    }

    public boolean switchToWifiPresent() {
        return (mLastSwitchToWifiReport != null);
    }

    private HashMap<String, Object> prefixMapKeys(String prefix, HashMap<String, Object> map) {
        // A null input map gives null, which recordANSEvent skips when merging.
        HashMap<String, Object> m = null;
        if (map != null) {
            m = new HashMap<String, Object>();
            for (String key : map.keySet()) {
                Object obj = map.get(key);
                m.put(prefix + key, obj);
            }
        }
        return m;
    }
}
