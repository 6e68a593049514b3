package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * The profile update: under the service's profile-update lock, the profile database update check,
 * then the scan list's managed flags are worked out again. It runs once, at the scheduler's next
 * run after scheduleIfNecessary.
 */
public class HotspotProfileUpdateTask extends HotspotScheduler.HotspotSchedulableTask {

	private static final String TAG = "HotspotProfileUpdateTask";

	public static final String TYPE = HotspotProfileUpdateTask.class.getName();

	public HotspotProfileUpdateTask() {
	}

	public HotspotProfileUpdateTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
		super(schedulerItem);
	}

	/** Queues an update unless one is queued or running. */
	public static void scheduleIfNecessary() {
		HotspotService service = HotspotService.getInstance();
		HotspotScheduler scheduler = service == null ? null : service.getHotspotScheduler();
		if (scheduler == null || scheduler.scheduleItemExists(TYPE) || service.isProfileUpdateRunning()) {
			return;
		}
		scheduler.addScheduleItem(new HotspotProfileUpdateTask().getSchedulerItem());
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		return null;
	}

	@Override
	public long getNextScheduleTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void execute() {
		HotspotService service = HotspotService.getInstance();
		if (service == null) {
			return;
		}
		if (!service.acquireProfileUpdateLock()) {
			Hotspot.hotspotLog(TAG, "profile update already running");
			return;
		}
		try {
			service.doDbUpdateCheck();
			service.getScanList().updateManagedFlags();
			service.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit()
					.putLong(ProfileUpdate.LAST_UPDATE, System.currentTimeMillis()).apply();
		} finally {
			service.releaseProfileUpdateLock();
		}
	}
}
