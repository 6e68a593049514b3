package com.ixvirio.hotspot.service;

/**
 * A managed network from the profile database.
 */
public class HotspotProfile {
	/** The SSID in hex. */
	public String ssid;
	/** WPA pre-shared key, or null. */
	public String psk;
	/** WEP key, or null. */
	public String wepkey;
	/** The content provider the network belongs to. */
	public int cpid;
}
