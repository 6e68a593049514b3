package com.ixvirio.hotspot.service;

/**
 * Told when EasyWiFiManager's binding to HotspotService comes up or goes away.
 */
public interface EasyWiFiManagerCallbacks {
	void serviceConnected();
	void serviceDisconnected();
}
