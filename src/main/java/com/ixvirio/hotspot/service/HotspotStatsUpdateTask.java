package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;

/**
 * The statistics update, every stats-update-interval seconds: the Wi-Fi and mobile data rates the
 * QoS test is held back by, and the session's traffic counters.
 */
public class HotspotStatsUpdateTask extends HotspotScheduler.HotspotSchedulableTask {

	public static final String TYPE = HotspotStatsUpdateTask.class.getName();

	public HotspotStatsUpdateTask() {
	}

	public HotspotStatsUpdateTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
		super(schedulerItem);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		long time = getNextScheduleTime();
		return time == INVALID_SCHEDULE_TIME ? null : new HotspotScheduler.HotspotSchedulerItem(TYPE, time);
	}

	@Override
	public long getNextScheduleTime() {
		return policyPeriodFromNow("stats-update-interval");
	}

	@Override
	public void execute() {
		HotspotService service = HotspotService.getInstance();
		if (service == null) {
			return;
		}
		if (service.getHotspotQoE() != null) {
			service.getHotspotQoE().calcQoSTrafficStats(service.getCurrentSsid(), service.getCurrentBssid());
		}
		// As the service's own stats update: the counters are read only once the security of
		// the connection is known, since they are attributed by it.
		HotspotSessionReporter reporter = service.getHotspotSessionReporter();
		try {
			reporter.setSecurityType(service.isCurrentConnectionSecure());
			reporter.getUpdatedCounterValues(false);
		} catch (SecurityUnknownException e) {
			Hotspot.hotspotLog("HotspotStatsUpdateTask", "security of the connection unknown; counters not read");
		}
	}
}
