/*
 * Schedulable task that runs the file-descriptor check in ServiceHealthCheck on each execute and
 * gives HotspotScheduler its next item one PERIOD after the moment that item is built, not after
 * the run started.
 */
package com.ixvirio.hotspot.service;

/**
 * Runs the service health check (ServiceHealthCheck) every PERIOD.
 */
public class ServiceHealthCheckTask extends HotspotScheduler.HotspotSchedulableTask {

	public static final String TYPE = ServiceHealthCheckTask.class.getName();

	/**
	 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long PERIOD = 60 * 60 * 1000L;

	public ServiceHealthCheckTask() {
	}

	public ServiceHealthCheckTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
		super(schedulerItem);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		return new HotspotScheduler.HotspotSchedulerItem(TYPE, getNextScheduleTime());
	}

	@Override
	public long getNextScheduleTime() {
		return System.currentTimeMillis() + PERIOD;
	}

	@Override
	public void execute() {
		ServiceHealthCheck.check();
	}
}
