package com.ixvirio.hotspot.service;

/**
 * A secured (WPA or WEP) network from the encrypted-network profile database.
 */
public class HotspotEncProfile {
	/** The SSID in hex. */
	public String ssid;
	/** The network key: the WPA passphrase or the WEP key. */
	public String key;
}
