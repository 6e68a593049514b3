package com.ixvirio.hotspot.service;

import android.location.Location;

@SuppressWarnings("javadoc")
public class AccessPointItem {
    /**
     * A lastCheck of 0 means no message check has happened yet; hasCheckedForMessage depends on
     * that value.
     */
    public static final long LAST_CHECK_NEVER = 0;

    private Integer mRssi;
    private Location mLocation;
    private Boolean mSecure;
    private String mMsg;
    private long mLastCheck;

    private String mSsid;
    private String mBssid;

    // Full constructor, used when loading entries from AccessPointDB
    AccessPointItem(String ssid, String bssid, Integer rssi, Boolean secure, Location location,
            String msg, long lastCheck) {

        this.mSsid = ssid;
        this.mBssid = bssid;
        this.mRssi = rssi;
        this.mSecure = secure;
        this.mLocation = location;
        this.mMsg = msg;
        this.mLastCheck = lastCheck;
    }

    // Constructor without rssi, security and location data
    AccessPointItem(String ssid, String bssid, String msg, long lastCheck) {

        this.mSsid = ssid;
        this.mBssid = bssid;
        this.mRssi = null;
        this.mSecure = null;
        this.mLocation = null;
        this.mMsg = msg;
        this.mLastCheck = lastCheck;
    }

    // Returns the RSSI, or Integer.MIN_VALUE when none is cached
    int getComparableRssi() {
        // Lets items without a reading sort below every real RSSI.
        return mRssi == null ? Integer.MIN_VALUE : mRssi.intValue();
    }

    // Returns whether or not an RSSI level is cached
    boolean hasRssi() {
        return mRssi != null;
    }

    // Returns whether or not a location is cached
    boolean hasLocationData() {
        return mLocation != null;
    }

    // Returns whether or not information about the security is cached
    boolean hasSecurity() {
        return mSecure != null;
    }

    // Returns whether or not a message is cached
    boolean hasMsg() {
        return mMsg != null;
    }

    // Returns whether or not we have ever checked for a message
    boolean hasCheckedForMessage() {
        return mLastCheck != LAST_CHECK_NEVER;
    }

    /**
     * Needs RSSI, location and security together. The message and lastCheck do not matter here.
     */
    boolean isSuitableForLog() {
        return (hasRssi() && hasLocationData() && hasSecurity());
    }

    String getSsid() {
        return mSsid;
    }

    String getBssid() {
        return mBssid;
    }

    long getLastCheck() {
        return mLastCheck;
    }

    Boolean getSecure() {
        return mSecure;
    }

    Integer getRssi() {
        return mRssi;
    }

    String getMsg() {
        return mMsg;
    }

    Location getLocation() {
        return mLocation;
    }

    /**
     * Takes a primitive, so RSSI cannot be cleared back to null once it is set. setSecure works
     * the same way.
     */
    void setRssi(int rssi) {
        mRssi = rssi;
    }

    void setLocation(Location loc) {
        mLocation = loc;
    }

    void setSecure(boolean secure) {
        mSecure = secure;
    }

    void setMsg(String msg) {
        mMsg = msg;
    }

    void setLastCheck(long lastCheck) {
        mLastCheck = lastCheck;
    }

    public String toString() {

        // Missing fields print as "?"; lastCheck is always printed as its raw number.
        return ("{ "
                + (mSsid != null ? mSsid : "?")
                + ", "
                + (mBssid != null ? mBssid : "?")
                + ", "
                + (mRssi != null ? mRssi : "?")
                + ", "
                + (mSecure != null ? mSecure : "?")
                + ", "
                + (mLocation != null ? mLocation.toString() : "?")
                + ", "
                + (mMsg != null ? mMsg : "?")
                + ", "
                + mLastCheck
                + " }");
    }
}
