/*
 * Maps each of three connectivity preferences to a number, looked up by policy key through
 * OffloaderUtils with a fallback: 0.25 for preferring Wi-Fi, 0.5 for balanced and 0.75 for
 * preferring mobile.
 */
package com.ixvirio.curator;

import android.content.Context;

public class ConnectivityPreference {
	
	private static final String TAG = "ConnectivityPreference";
	
	public enum Cpref
	{
		PREFER_WIFI,
		BALANCED,
		PREFER_MOBILE
	};
	
	public static double getConnectivityPreference(Cpref cpref) {
		double value = 0.5;
		switch(cpref) {
		case PREFER_WIFI:
			value = OffloaderUtils.getDoubleFromPolicy("connectivity-prefer-wifi",
					0.25); 
			break;
		case PREFER_MOBILE:
			value = OffloaderUtils.getDoubleFromPolicy("connectivity-prefer-mobile",
					0.75); 
			break;
		case BALANCED:
			value = OffloaderUtils.getDoubleFromPolicy("connectivity-prefer-balanced",
					0.5); 
			break;
		}
		return value;
	}
	
	/**
	 * The context is ignored; this overload gives the same result as the one without it.
	 */
	public static double getConnectivityPreference(Context c, Cpref cpref) {
		return getConnectivityPreference(cpref);
	}
}
