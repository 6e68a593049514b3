package com.ixvirio.hotspot.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Which entries of the settings screen (xml hotspot_menu) are shown, by preference key. This base
 * shows every entry; a client hides its own by overriding populateData().
 */
public class HotspotSettingsVisibility {

	private static final String[] KEYS = { "wifi_hotspot_enable_easywifi", "home_network_wizard",
			"wifi_hotspot_report_locations", "auto_connect", "notifications_enabled", "hnd_enabled",
			"terms_of_service", "wifi_hotspot_personal_accounts", "ixvirio_help", "ixvirio_about",
			"radio_control", "blackhole_avoidance", "hysteresis", "eval_learning_mode" };

	protected Map<String, Boolean> mVisibility = new HashMap<String, Boolean>();

	public HotspotSettingsVisibility() {
		populateData();
	}

	protected void populateData() {
		for (String key : KEYS) {
			mVisibility.put(key, Boolean.TRUE);
		}
	}

	/**
	 * A key with no flag counts as hidden.
	 */
	public boolean get(String key) {
		return Boolean.TRUE.equals(mVisibility.get(key));
	}

	public void set(String key, boolean visible) {
		mVisibility.put(key, visible);
	}
}
