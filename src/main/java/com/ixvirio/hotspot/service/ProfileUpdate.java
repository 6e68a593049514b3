package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

/**
 * The lite profile update of low cost mode: after a login, the profile update is scheduled only
 * when the low cost mode's profile-update-period (seconds) has passed since the last one.
 */
public class ProfileUpdate {

	/** When the last profile update ran, in the service preferences. */
	static final String LAST_UPDATE = "last-profile-update";

	private static final ProfileUpdate sInstance = new ProfileUpdate();

	public static ProfileUpdate getInstance() {
		return sInstance;
	}

	public void performUpdate(Context context, LowCostMode lowCostMode) {
		long last = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getLong(LAST_UPDATE, 0);
		long due = last + lowCostMode.getProfileUpdatePeriod() * 1000L;
		if (System.currentTimeMillis() >= due) {
			HotspotProfileUpdateTask.scheduleIfNecessary();
		} else {
			Hotspot.hotspotLog("ProfileUpdate", "lite profile update not due before " + new Date(due));
		}
	}
}
