package com.ixvirio.hotspot.service;

/**
 * The periodic login run in the service process itself; the service stops it when it schedules
 * the periodic QoS test.
 */
class SchedulerForPeriodicLogin extends TaskTimer {

	SchedulerForPeriodicLogin(boolean start) {
		super(start);
	}

	@Override
	HotspotScheduler.HotspotSchedulableTask newTask() {
		return new HotspotPeriodicLoginTask();
	}
}
