package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Diagnostics of the networks the app could bind to.
 */
public class HotspotNetworkBind
{
	private static final String TAG = "HotspotNetworkBind";

	/**
	 * Logs every network the system knows with its capabilities.
	 */
	public static void logAllNetworkCapabilities(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network[] nets = cm == null ? null : cm.getAllNetworks();
		if (nets == null)
		{
			return;
		}
		for (Network n : nets)
		{
			Hotspot.hotspotLog(TAG, "network " + n + ": " + cm.getNetworkCapabilities(n));
		}
	}
}
