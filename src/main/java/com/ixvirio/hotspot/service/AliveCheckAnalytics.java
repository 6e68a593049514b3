package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics carried by the alive check: the pending events go as a JSON array in the
 * X-DS-ANALYTICS header of the service's alive-check headers until eventsSent drops them.
 */
public class AliveCheckAnalytics implements HotspotAnalytics {

	private static final String TAG = "AliveCheckAnalytics";
	private static final String HEADER = "X-DS-ANALYTICS";

	private JSONArray mEvents = new JSONArray();

	public AliveCheckAnalytics(Context context) {
	}

	public synchronized void sendEvent(String event, Map<String, String> parameters) {
		try {
			JSONObject e = new JSONObject(parameters);
			e.put("event", event);
			e.put("time", System.currentTimeMillis() / 1000);
			mEvents.put(e);
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "cannot record event " + event + ": " + ex);
			return;
		}
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(HEADER, mEvents.toString());
			service.setAliveCheckHeaders(headers);
		}
	}

	public synchronized void eventsSent() {
		mEvents = new JSONArray();
	}

	public synchronized void endSession() {
		mEvents = new JSONArray();
	}
}
