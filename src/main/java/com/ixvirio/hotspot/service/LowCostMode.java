/*
 * Holds the "low-cost-mode" settings read from a HotspotPolicy and exposes them through getters.
 * The constructor and refreshPolicy share one loader, so a policy change is applied by calling
 * refreshPolicy again on the same object. The feature flags read true only when the master enabled
 * flag is also set. The period, health-check URL and timeout are returned as stored, whether or
 * not the mode is enabled.
 */
package com.ixvirio.hotspot.service;

import java.util.Map;

public class LowCostMode {
    private static final String TAG = "LowCostMode";

    /**
     * 10*1000 = 10000 ms, used whenever the policy gives no timeout.
     */
    private static final int LITE_NETWORK_HEALTHCHECK_TIMEOUT_DEFAULT = 10*1000;  // msecs
    private static final int PROFILE_UPDATE_PERIOD_DEFAULT = 0;
    private static final String LITE_NETWORK_HEALTHCHECK_URL_DEFAULT = "http://google.com/generate_204";

    private boolean mEnabled;
    private boolean mLoginForNonManagedDisabled;
    private boolean mLiteNetworkHealthCheckEnabled;
    private boolean mQosForNonManagedDisabled;
    private boolean mOneQosPerSessionEnabled;
    private boolean mLiteProfileUpdateEnabled;
    private int mProfileUpdatePeriod;
    private String mLiteNetworkHealthCheckURL;
    private int mLiteNetworkHealthCheckTimeout;    // msecs

    public LowCostMode(HotspotPolicy policy) {
        refreshPolicy(policy);
    }

    public void refreshPolicy(HotspotPolicy policy) {
        // A missing dictionary is treated as the mode being off, not as an error.
        Map<String, Object> map = policy.getDictionaryValues("low-cost-mode");
        // Every field is reset here so values from an earlier policy do not survive a refresh.
        if (map == null) {
            mEnabled = false;
            mLoginForNonManagedDisabled = false;
            mLiteNetworkHealthCheckEnabled = false;
            mQosForNonManagedDisabled = false;
            mOneQosPerSessionEnabled = false;
            mLiteProfileUpdateEnabled = false;
            mProfileUpdatePeriod = PROFILE_UPDATE_PERIOD_DEFAULT;
            mLiteNetworkHealthCheckURL = LITE_NETWORK_HEALTHCHECK_URL_DEFAULT;
            mLiteNetworkHealthCheckTimeout = LITE_NETWORK_HEALTHCHECK_TIMEOUT_DEFAULT;
        } else {
            Object obj;
            // Each key falls back to its default when absent. A value of the wrong type makes the
            // cast throw ClassCastException, which is not caught here, so fields assigned before
            // it are updated and the rest keep their previous values.
            obj = map.get("enabled");
            mEnabled = (obj == null ? false : (Boolean)obj);
            obj = map.get("login-for-nonmanaged-disabled");
            mLoginForNonManagedDisabled = (obj == null ? false : (Boolean)obj);
            obj = map.get("lite-network-healthcheck-enabled");
            mLiteNetworkHealthCheckEnabled = (obj == null ? false : (Boolean)obj);
            obj = map.get("qos-for-nonmanaged-disabled");
            mQosForNonManagedDisabled = (obj == null ? false : (Boolean)obj);
            obj = map.get("one-qos-per-session-enabled");
            mOneQosPerSessionEnabled = (obj == null ? false : (Boolean)obj);
            obj = map.get("lite-profile-update-enabled");
            mLiteProfileUpdateEnabled = (obj == null ? false : (Boolean)obj);
            obj = map.get("profile-update-period");
            // The Integer is unboxed to int; unlike the flags, this value is not gated by
            // mEnabled.
            mProfileUpdatePeriod = (obj == null ? PROFILE_UPDATE_PERIOD_DEFAULT : (Integer)obj);
            obj = map.get("lite-network-healthcheck-url");
            mLiteNetworkHealthCheckURL = (obj == null ? LITE_NETWORK_HEALTHCHECK_URL_DEFAULT : (String)obj);
            obj = map.get("lite-network-healthcheck-timeout");
            mLiteNetworkHealthCheckTimeout = (obj == null ? LITE_NETWORK_HEALTHCHECK_TIMEOUT_DEFAULT : (Integer)obj);
        }
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public boolean getLoginForNonManagedDisabled() {
        // Gated by mEnabled: with enabled false and login-for-nonmanaged-disabled true in the
        // policy, this still returns false.
        return (mEnabled && mLoginForNonManagedDisabled);
    }

    public boolean getLiteNetworkHealthCheckEnabled() {
        return (mEnabled && mLiteNetworkHealthCheckEnabled);
    }

    public boolean getQosForNonManagedDisabled() {
        return (mEnabled && mQosForNonManagedDisabled);
    }

    public boolean getOneQosPerSessionEnabled() {
        return (mEnabled && mOneQosPerSessionEnabled);
    }

    public boolean getLiteProfileUpdateEnabled() {
        return (mEnabled && mLiteProfileUpdateEnabled);
    }

    public int getProfileUpdatePeriod() {
        return mProfileUpdatePeriod;
    }

    public boolean getQosForMobileDisabled() {
        // Returns the same value as getQosForNonManagedDisabled, so both names follow the same two
        // policy keys.
        return getQosForNonManagedDisabled();
    }

    public String getLiteNetworkHealthCheckURL() {
        return mLiteNetworkHealthCheckURL;
    }

    public int getLiteNetworkHealthCheckTimeout() {
        return mLiteNetworkHealthCheckTimeout;
    }
}
