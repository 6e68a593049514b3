package com.ixvirio.meter.controller;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class NetworkUtil {

	private NetworkUtil() {}

	/**
	 * True while the device shares its connection as a Wi-Fi hotspot. isWifiApEnabled is not in
	 * the public SDK, so it is called by reflection; any failure counts as not tethering.
	 */
	public static boolean isTehthering(final Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		try {
			return (Boolean) wm.getClass().getMethod("isWifiApEnabled").invoke(wm);
		} catch (Exception e) {
			return false;
		}
	}
}
