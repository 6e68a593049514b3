package com.ixvirio.hotspot.service;

import android.net.Uri;

import com.ixvirio.hotspot.core.Hotspot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists read from the DS web API server for the Easy Wi-Fi screens: the providers an account can
 * hold credentials for (GET /provider/list?search=), and the account's credentials
 * (GET /credential/list). The server answers a JSON array of objects with name, description,
 * type, help, usernameLabel, tncLabel, tncUrl, authType and provId (providers also hasCredential);
 * each becomes a Map of those values. The engine sends the request to its web API server.
 */
public class DSServerRequest {

	private static final String TAG = "DSServerRequest";

	/** @return null when the server cannot be asked or refuses */
	public List<Map<String, Object>> credentialList() {
		return list("/credential/list");
	}

	/** @return null when the server cannot be asked or refuses */
	public List<Map<String, Object>> providerList(String search) {
		return list("/provider/list?search=" + Uri.encode(search == null ? "" : search));
	}

	private List<Map<String, Object>> list(String path) {
		HotspotService service = HotspotService.getInstance();
		Hotspot hotspot = service == null ? null : service.getHotspot();
		if (hotspot == null) {
			return null;
		}
		String[] r = hotspot.hotspotWebapiGet(path);
		if (!"200".equals(r[0])) {
			return null; // the engine logs the answer
		}
		try {
			JSONArray array = new JSONArray(r[1]);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Map<String, Object> entry = new HashMap<String, Object>();
				for (Iterator<String> k = o.keys(); k.hasNext();) {
					String key = k.next();
					if (!o.isNull(key)) {
						entry.put(key, o.get(key));
					}
				}
				list.add(entry);
			}
			return list;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, path + " failed: " + e);
			return null;
		}
	}
}
