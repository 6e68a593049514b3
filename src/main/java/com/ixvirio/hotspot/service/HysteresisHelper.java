/*
 * Decides whether hysteresis applies by matching the service's connectivity preference against the
 * from/to blocks in the policy's wifi-hysteresis dictionary, and keeps the user's own choice as a
 * boolean in the hotspotservice preferences. hasHysteresis and isConfigurable both look up the
 * block for the current preference and return the caller's default when no block matches.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;

public class HysteresisHelper {
	private static final String TAG="HysteresisHelper";
	private static final String OVERRIDE_CURRENT_MODE = "wifi-connectivity-override-current-mode";
	public static final String HYSTERESIS_FROM = "from";
	public static final String HYSTERESIS_TO = "to";
	public static final String HYSTERESIS_OVERRIDE = "can-override";
	public static final String HYSTERESIS_ACTIVE = "is-hysteresis-active";
	public static final String HYSTERESIS_SCANS = "hysteresis-when-active-number-of-required-scans";

	// Returns the policy block whose from/to interval contains connPref, or null if none does
	public static HashMap<String,Object> findHysteresisBlock(HotspotPolicy policy, double connPref) {
		HashMap<String,HashMap<String,Object>> hysteresis = 
					policy.getDictOfDicts("wifi-hysteresis");
		if (hysteresis != null) {
			HashMap<String,Object> retval = null;
			// Both bounds are inclusive and iteration follows HashMap order, so where blocks
			// overlap any one of them may be returned; from and to must be stored as Double for
			// the casts to succeed.
			for (String key : hysteresis.keySet()) {
				retval = hysteresis.get(key);
				double intervalFrom = (Double)retval.get(HYSTERESIS_FROM);
				double intervalTo = (Double)retval.get(HYSTERESIS_TO);
				if ((connPref >= intervalFrom) && (connPref <= intervalTo)) {
					Hotspot.hotspotLog(TAG,"Found policy block for " + connPref + " (" + key + ")");
					return retval;
				}
			}
		}
		return null;
	}

	/**
	 * The user setting counts only when the block allows overriding, and an active block forces
	 * true: with can-override false, a user choice of true and is-hysteresis-active false, the
	 * result is false.
	 */
	public static Boolean hasHysteresis(HotspotService svc, boolean def) {
		HotspotPolicy policy = svc.getHotspotPolicy();
		HashMap<String,Object> interval = findHysteresisBlock(policy, 
				IntelligentNetworkManager.connectivityPreference(svc));
		if (interval != null) {
			boolean canOverride = (Boolean)interval.get(HYSTERESIS_OVERRIDE);
			boolean hysteresis = false;
			if (canOverride) {
				hysteresis = getUserEnabled(svc);
			}
			hysteresis |= (Boolean)interval.get(HYSTERESIS_ACTIVE);
			return hysteresis;
		} else {
			return def;
		}
	}

	public static boolean isConfigurable(HotspotService svc, boolean def) {
		HotspotPolicy policy = svc.getHotspotPolicy();
		HashMap<String,Object> interval = findHysteresisBlock(policy,
				IntelligentNetworkManager.connectivityPreference(svc));
		if(interval != null) {
			return (Boolean)interval.get(HYSTERESIS_OVERRIDE);
		} else {
			return def;
		}
	}
	
	public static boolean getUserEnabled(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", 0);
		return sp.getBoolean(OVERRIDE_CURRENT_MODE, false);
	}
	
	public static void setUserEnabled(Context ctx, boolean enable) {
		SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = sp.edit();
		prefedit.putBoolean(OVERRIDE_CURRENT_MODE, enable);
		prefedit.apply();
		Hotspot.hotspotLog(TAG,"User set motion detection: " + (enable ? "Enabled" : "Disabled"));
	}
}
