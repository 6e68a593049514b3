package com.ixvirio.hotspot.service;

import android.content.Intent;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.List;

/**
 * The hotspot network detection check, every PERIOD while HND is on (net-detect-enabled): with
 * Wi-Fi on but not connected, counts each managed network in the scan list as seen once more and,
 * when no offer is pending, offers the one seen by MIN_SIGHTINGS checks or more that was neither
 * joined nor offered in the last QUIET_TIME (broadcast OFT_SEEN_HOTSPOT with its ssid and bssid).
 */
public class HotspotHNDTask extends HotspotScheduler.HotspotSchedulableTask {

	private static final String TAG = "HotspotHNDTask";

	public static final String TYPE = HotspotHNDTask.class.getName();

	private static final long PERIOD = 5 * 60 * 1000L;
	private static final int MIN_SIGHTINGS = 3;
	private static final long QUIET_TIME = 24 * 60 * 60 * 1000L;

	public HotspotHNDTask() {
	}

	public HotspotHNDTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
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
		return HotspotService.getInstance() == null ? INVALID_SCHEDULE_TIME : System.currentTimeMillis() + PERIOD;
	}

	@Override
	public void execute() {
		HotspotService service = HotspotService.getInstance();
		if (service == null || !service.getHotspotPolicy().getValueBoolean("net-detect-enabled")
				|| !service.getGlobalTCAccepted() || service.passiveMode() || service.cvnDisabled()) {
			return;
		}
		WiFiManager wm = service.getWiFiManager();
		if (wm == null || !wm.isWifiEnabled() || CoreUtils.isWifiConnected(service, null)) {
			return;
		}
		HotspotOftSeenStore store = HND.getInstance().getStore();
		List<ScanEntry> active = service.getScanList().getActive();
		if (active != null) {
			for (ScanEntry se : active) {
				if (se.isManaged()) {
					store.addSighting(se.ssid.getHexSsid(), se.bssid);
				}
			}
		}
		if (store.isNotificationPending()) {
			return;
		}
		long now = System.currentTimeMillis();
		String[] network = store.findOftSeen(MIN_SIGHTINGS, now - QUIET_TIME);
		if (network == null) {
			return;
		}
		Hotspot.hotspotLog(TAG, "offering oft-seen network " + CoreUtils.unhexString(network[0]) + "/" + network[1]);
		store.setNotificationPending(network[0], network[1], true);
		store.setLastSentIntent(network[0], network[1], now);
		HotspotHNDReport.setHndSsid(service, network[0]);
		Intent i = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
		i.setPackage(service.getPackageName());
		i.putExtra("ssid", network[0]);
		i.putExtra("bssid", network[1]);
		service.sendBroadcast(i);
	}
}
