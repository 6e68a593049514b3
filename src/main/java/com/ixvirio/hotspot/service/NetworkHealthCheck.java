package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.core.Hotspot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The lite network health check of low cost mode, which stands in for the periodic alive check:
 * one HTTP GET of the low cost mode's health check URL over the current connection, which must
 * answer 204 (No Content) itself; a captive portal redirects or answers with a page. The check
 * broadcasts NETWORK_HEALTHCHECK_STARTED, then _SUCCESSFUL or _FAILED, each with the ssid and
 * bssid, which HotspotService handles like the start and the result of a login.
 */
public class NetworkHealthCheck {

	private static final String TAG = "NetworkHealthCheck";
	private static final NetworkHealthCheck sInstance = new NetworkHealthCheck();

	public static NetworkHealthCheck getInstance() {
		return sInstance;
	}

	/**
	 * Runs the check on the calling thread.
	 *
	 * @return true: the check has run and its result has been broadcast, so, as for a login that
	 *         was started, the service sees its end
	 */
	public boolean performCheck(Context context, LowCostMode lowCostMode, String hexSsid, String bssid) {
		send(context, "STARTED", hexSsid, bssid);
		boolean healthy = false;
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(lowCostMode.getLiteNetworkHealthCheckURL()).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setUseCaches(false);
			c.setConnectTimeout(lowCostMode.getLiteNetworkHealthCheckTimeout());
			c.setReadTimeout(lowCostMode.getLiteNetworkHealthCheckTimeout());
			int code = c.getResponseCode();
			healthy = code == HttpURLConnection.HTTP_NO_CONTENT;
			Hotspot.hotspotLog(TAG, "health check answered " + code);
		} catch (IOException e) {
			Hotspot.hotspotLog(TAG, "health check failed: " + e);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		send(context, healthy ? "SUCCESSFUL" : "FAILED", hexSsid, bssid);
		return true;
	}

	private static void send(Context context, String result, String hexSsid, String bssid) {
		Intent i = new Intent("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_" + result);
		i.setPackage(context.getPackageName());
		i.putExtra("ssid", hexSsid);
		i.putExtra("bssid", bssid);
		context.sendBroadcast(i);
	}
}
