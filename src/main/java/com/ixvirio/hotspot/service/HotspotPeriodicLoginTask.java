package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * The periodic alive check of the network logged in to, every keepalive-period seconds: a login
 * marked as periodic (mDoingPeriodicAliveCheck), or in low cost mode the lite network health
 * check. It stops once Wi-Fi is no longer connected.
 */
public class HotspotPeriodicLoginTask extends HotspotScheduler.HotspotSchedulableTask {

	private static final String TAG = "HotspotPeriodicLoginTask";

	public static final String TYPE = HotspotPeriodicLoginTask.class.getName();

	private boolean mStopped = false;

	public HotspotPeriodicLoginTask() {
	}

	public HotspotPeriodicLoginTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
		super(schedulerItem);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		long time = getNextScheduleTime();
		return (mStopped || time == INVALID_SCHEDULE_TIME) ? null : new HotspotScheduler.HotspotSchedulerItem(TYPE, time);
	}

	@Override
	public long getNextScheduleTime() {
		return policyPeriodFromNow("keepalive-period");
	}

	@Override
	public void execute() {
		HotspotService service = HotspotService.getInstance();
		if (service == null || !CoreUtils.isWifiConnected(service, null)) {
			Hotspot.hotspotLog(TAG, "Wi-Fi not connected; periodic login stops");
			mStopped = true;
			return;
		}
		// The flag is set only for a login the service will run (the conditions of
		// setHotspotLogin) and while no other login is running, whose result it would mark.
		if (service.isLoggingInToWifi() || service.cvnDisabled() || !service.autoConnectEnabled()
				|| (service.passiveMode() && service.getHotspotPolicy().getValueInteger("passive") == 2)) {
			Hotspot.hotspotLog(TAG, "no periodic login this time");
			return;
		}
		service.mDoingPeriodicAliveCheck = true;
		service.setHotspotLogin("Periodic login");
	}
}
