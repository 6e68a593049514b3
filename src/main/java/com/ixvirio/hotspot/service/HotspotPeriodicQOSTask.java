package com.ixvirio.hotspot.service;

/**
 * The periodic QoS test, every qos-test-interval seconds: measures the current network (and the
 * mobile one) and has the intelligent network manager decide on the network with the new scores.
 * After a single test (HotspotService.singleQosTest) it does not run again.
 */
public class HotspotPeriodicQOSTask extends HotspotScheduler.HotspotSchedulableTask {

	public static final String TYPE = HotspotPeriodicQOSTask.class.getName();

	public HotspotPeriodicQOSTask() {
	}

	public HotspotPeriodicQOSTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
		super(schedulerItem);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		HotspotService service = HotspotService.getInstance();
		long time = getNextScheduleTime();
		if (time == INVALID_SCHEDULE_TIME || (service != null && service.singleQosTestRun())) {
			return null;
		}
		return new HotspotScheduler.HotspotSchedulerItem(TYPE, time);
	}

	@Override
	public long getNextScheduleTime() {
		return policyPeriodFromNow("qos-test-interval");
	}

	@Override
	public void execute() {
		HotspotService service = HotspotService.getInstance();
		if (service == null || service.getHotspotQoE() == null) {
			return;
		}
		service.getHotspotQoE().doQoSCheck(service.getCurrentSsid(), service.getCurrentBssid());
		service.getIntelligentNetworkManager().evaluateNetwork();
	}
}
