/*
 * A HotspotAnalytics whose every method, the constructor included, does nothing, so events and
 * session ends are simply dropped.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import java.util.Map;

/**
 * Analytics that reports nothing.
 */
public class NullHotspotAnalytics implements HotspotAnalytics {

	public NullHotspotAnalytics(Context context) {
	}

	public void sendEvent(String event, Map<String, String> parameters) {
	}

	public void eventsSent() {
	}

	public void endSession() {
	}
}
