/*
 * Supplies this app's own table of which settings are shown: populateData overrides the base class
 * hook and fills mVisibility with a Boolean per setting key. Keys put with false are hidden, those
 * with true shown.
 */
package com.ixvirio.curator;

import com.ixvirio.hotspot.service.HotspotSettingsVisibility;

public class CuratorSettingsVisibility extends HotspotSettingsVisibility {
	
	@Override
	protected void populateData() {
		
		// Each put replaces any value the base class may already hold for the same key.
		mVisibility.put(   "wifi_hotspot_enable_easywifi"  , new Boolean(false));
		
		mVisibility.put(   "home_network_wizard"  , new Boolean(true));
		mVisibility.put(   "wifi_hotspot_report_locations"  , new Boolean(true));
		mVisibility.put(   "auto_connect"  , new Boolean(true));
		mVisibility.put(   "notifications_enabled"  , new Boolean(true));
		mVisibility.put(   "hnd_enabled"  , new Boolean(true));
		mVisibility.put(   "terms_of_service"  , new Boolean(false));
		mVisibility.put(   "wifi_hotspot_personal_accounts"  , new Boolean(true));
		mVisibility.put(   "ixvirio_help"  , new Boolean(true));
		mVisibility.put(   "ixvirio_about"  , new Boolean(false));

		// These entries, unlike the group above, include a learning-mode switch that is turned
		// off.
		mVisibility.put(  "radio_control"  , new Boolean(true));
		mVisibility.put(  "blackhole_avoidance"  , new Boolean(true));
		mVisibility.put(  "hysteresis"  , new Boolean(true));
		mVisibility.put(   "eval_learning_mode"  , new Boolean(false));

	}



}
