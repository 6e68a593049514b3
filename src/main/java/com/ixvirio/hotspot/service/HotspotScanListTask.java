package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Scan processing: brings the scan list up to date and has the intelligent network manager
 * decide on the network. The task does not queue its own next run: the manager does, through
 * HotspotService.scheduleScanTask, or stops the scans with cancelScanTask.
 */
public class HotspotScanListTask extends HotspotScheduler.HotspotSchedulableTask {

	private static final String TAG = "HotspotScanListTask";

	public static final String TYPE = HotspotScanListTask.class.getName();

	public HotspotScanListTask() {
	}

	public HotspotScanListTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
		super(schedulerItem);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		return null;
	}

	/** One scheduler alarm period (scheduler-alarm-period seconds) from now. */
	@Override
	public long getNextScheduleTime() {
		HotspotService service = HotspotService.getInstance();
		if (service == null || service.getHotspotPolicy() == null) {
			return INVALID_SCHEDULE_TIME;
		}
		return System.currentTimeMillis() + 1000L * service.getHotspotPolicy().getValueInteger("scheduler-alarm-period", 60);
	}

	@Override
	public void execute() {
		HotspotService service = HotspotService.getInstance();
		if (service == null) {
			return;
		}
		service.doProcessScanResults();
		// Networks are chosen only while the service manages the connection.
		if (service.autoConnectEnabled() && !service.cvnDisabled() && !service.passiveMode()) {
			service.getIntelligentNetworkManager().evaluateNetwork();
		} else {
			Hotspot.hotspotLog(TAG, "not managing the connection; no evaluation");
		}
	}
}
