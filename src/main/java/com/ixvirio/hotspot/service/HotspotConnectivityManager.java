/*
 * Wraps the platform ConnectivityManager, reached through the running HotspotService instance,
 * behind one shared instance. Its getters query the active network on each call. When the service,
 * the manager or the active network is missing, they fall back to a default: UNKNOWN, -1, false or
 * a placeholder string. It also holds the last wifi state set by callers, together with a flag
 * that setWiFiState raises.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotConnectivityManager {

	private static final String TAG = "HotspotConnectivityManager";
	private int mWiFiStateExtra = 0;
	AtomicBoolean mWifiStateChanged = new AtomicBoolean(false);

	public HotspotConnectivityManager() {
	}

	/**
	 * Returns null when the service is not running, the system service is missing, or there is no
	 * active network. Most callers below depend on their NullPointerException catch for these
	 * cases.
	 */
	public NetworkInfo getInfo() {
		NetworkInfo info = null;
		HotspotService service = HotspotService.getInstance();

		if (service != null) {
			ConnectivityManager cnctManager =
					(ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cnctManager == null) {
				Hotspot.hotspotLog(TAG, "Connectivity Manager Missing");
			} else {
				info = cnctManager.getActiveNetworkInfo();
			}
		} else {
			Hotspot.hotspotLog(TAG, "Context Missing");
		}

		return info;
	}

	public static HotspotConnectivityManager getInstance() {
		return _instance;
	}

	/**
	 * Sets the changed flag to true; nothing in this class resets it.
	 */
	public void setWiFiState(int state) {
		mWiFiStateExtra = state;
		mWifiStateChanged.set(true);
	}

	public int getWifiState() {
		return mWiFiStateExtra;
	}

	public String getInfoAsString() {
		String result = "No Connectivity Manager";
		try {
			result = getInfo().toString();
		} catch (NullPointerException npe) {
		}
		return result;
	}

	public NetworkInfo.State getState() {
		NetworkInfo.State result = NetworkInfo.State.UNKNOWN;
		try {
			result = getInfo().getState();
		} catch (NullPointerException npe) {
		}
		return result;
	}

	public int getType() {
		int result = -1;
		try {
			result = getInfo().getType();
		} catch (NullPointerException npe) {
		}
		return result;
	}

	public boolean isConnected() {
		boolean result = false;
		try {
			result = getInfo().isConnected();
		} catch (NullPointerException npe) {
		}
		return result;
	}

	public boolean isConnecting() {
		NetworkInfo info = getInfo();
		// True only while the network is connecting and not yet connected. Null info gives false.
		return info != null && info.isConnectedOrConnecting() && !info.isConnected();
	}

	public boolean isAvailable() {
		boolean result = false;
		try {
			result = getInfo().isAvailable();
		} catch (NullPointerException npe) {
		}
		return result;
	}

	public boolean isFailover() {
		boolean result = false;
		try {
			result = getInfo().isFailover();
		} catch (NullPointerException npe) {
		}
		return result;
	}

	/**
	 * Created when the class loads, so getInstance returns this same object to every caller.
	 */
	private static final HotspotConnectivityManager _instance = new HotspotConnectivityManager();
}
