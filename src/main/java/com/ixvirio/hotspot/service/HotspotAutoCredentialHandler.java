package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provider credentials that the policy gives every account: the dictionary "auto-credentials",
 * by cpid, of dictionaries with username and password. Once the account is set up they are all
 * sent to it; after that each one the policy adds or changes is sent and each one it drops is
 * deleted. A cpid whose change the server has not taken yet stays pending (in the service
 * preferences) and is sent again when a network comes up.
 */
public class HotspotAutoCredentialHandler {

	private static final String TAG = "HotspotAutoCredentialHandler";
	private static final String POLICY_KEY = "auto-credentials";
	private static final String PENDING = "auto-credentials-pending";

	private static HotspotAutoCredentialHandler sInstance = null;

	public static synchronized HotspotAutoCredentialHandler getInstance() {
		if (sInstance == null) {
			sInstance = new HotspotAutoCredentialHandler();
		}
		return sInstance;
	}

	/** The account has just been set up: sends every credential of the policy. */
	public void handleInitialSetup() {
		HotspotService service = HotspotService.getInstance();
		addPending(service, credentials(service.getHotspotPolicy()).keySet());
		sendPending(service);
	}

	/** Sends what is still pending. */
	public void handleNetworkUp() {
		HotspotService service = HotspotService.getInstance();
		if (HotspotService.isSignupComplete(service)) {
			sendPending(service);
		}
	}

	/** Sends the credentials the new policy adds, changes or drops. */
	public void handlePolicyChange(HotspotPolicy oldPolicy) {
		HotspotService service = HotspotService.getInstance();
		if (!HotspotService.isSignupComplete(service)) {
			return;
		}
		Map<String, HashMap<String, Object>> before = credentials(oldPolicy);
		Map<String, HashMap<String, Object>> after = credentials(service.getHotspotPolicy());
		Set<String> changed = new HashSet<String>(before.keySet());
		changed.addAll(after.keySet());
		for (String cpid : before.keySet()) {
			if (before.get(cpid).equals(after.get(cpid))) {
				changed.remove(cpid);
			}
		}
		if (!changed.isEmpty()) {
			addPending(service, changed);
			sendPending(service);
		}
	}

	private static Map<String, HashMap<String, Object>> credentials(HotspotPolicy policy) {
		HashMap<String, HashMap<String, Object>> creds = policy.getDictOfDicts(POLICY_KEY);
		return creds == null ? new HashMap<String, HashMap<String, Object>>() : creds;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	private synchronized void addPending(Context context, Set<String> cpids) {
		Set<String> pending = new HashSet<String>(prefs(context).getStringSet(PENDING, new HashSet<String>()));
		pending.addAll(cpids);
		prefs(context).edit().putStringSet(PENDING, pending).commit();
	}

	/** Sends the pending changes on a thread of its own. */
	private void sendPending(final HotspotService service) {
		final Hotspot hotspot = service.getHotspot();
		if (hotspot == null || prefs(service).getStringSet(PENDING, new HashSet<String>()).isEmpty()) {
			return;
		}
		service.incrementOutstandingThreads("Auto credentials");
		new Thread(TAG) {
			@Override
			public void run() {
				try {
					send(service, hotspot);
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
				} finally {
					service.decrementOutstandingThreads("Auto credentials");
				}
			}
		}.start();
	}

	private synchronized void send(HotspotService service, Hotspot hotspot) {
		Map<String, HashMap<String, Object>> creds = credentials(service.getHotspotPolicy());
		Set<String> pending = new HashSet<String>(prefs(service).getStringSet(PENDING, new HashSet<String>()));
		for (String cpid : new HashSet<String>(pending)) {
			int id = Integer.parseInt(cpid);
			HashMap<String, Object> cred = creds.get(cpid);
			boolean done;
			if (cred == null) {
				done = hotspot.hotspotCredentialDelete(id);
			} else {
				String username = (String) cred.get("username");
				String password = (String) cred.get("password");
				done = hotspot.hotspotCredentialAdd(id, username, password)
						|| hotspot.hotspotCredentialEdit(id, username, password);
			}
			Hotspot.hotspotLog(TAG, "credential " + cpid + (done ? " sent" : " still pending"));
			if (done) {
				pending.remove(cpid);
			}
		}
		prefs(service).edit().putStringSet(PENDING, pending).commit();
	}
}
