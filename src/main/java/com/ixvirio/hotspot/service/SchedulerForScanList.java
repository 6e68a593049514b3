package com.ixvirio.hotspot.service;

/**
 * Scan processing run in the service process itself; the service stops it whenever it hands scan
 * processing to HotspotScheduler (scheduleScanTask).
 */
class SchedulerForScanList extends TaskTimer {

	SchedulerForScanList(boolean start) {
		super(start);
	}

	@Override
	HotspotScheduler.HotspotSchedulableTask newTask() {
		return new HotspotScanListTask();
	}
}
