package com.ixvirio.hotspot.service;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The Wi-Fi operations the service uses, so that a platform's manager can stand behind them.
 * AndroidWiFiManager implements it over android.net.wifi.WifiManager.
 */
public interface WiFiManager {
	/** Releases what the manager holds. */
	void terminate();

	/** @return the new network id, or a negative value on failure */
	int addNetwork(WifiConfiguration cfg);

	/** @return 0 on success, -1 on failure */
	int enableNetwork(int netId, boolean disableOthers);

	/** @return 0 on success, -1 on failure */
	int removeNetwork(int netId);

	void startScan();

	/** @return the latest scan results, or null when they cannot be read */
	List<ScanResult> getScanResults();

	List<WifiConfiguration> getConfiguredNetworks();

	void disconnect();

	void reassociate();

	void reconnect();

	WifiInfo getConnectionInfo();

	WifiManager.WifiLock createWifiLock(int lockType, String tag);

	boolean setWifiEnabled(boolean enable);

	boolean isWifiEnabled();

	boolean isWifiApEnabled();
}
