package com.ixvirio.meter.controller.services;

import android.app.IntentService;
import android.content.Intent;

import com.ixvirio.meter.controller.models.TrafficStatsCollector;

/**
 * Dumps the traffic stats into the databooster provider on a worker thread: for the network type
 * in the intent (the one that went down), or for the current network when it has none.
 */
public class DataboosterService extends IntentService {

    public static final String ACTION_DUMP_TRAFFIC_STATS = "com.ixvirio.meter.action.DUMP_TRAFFIC_STATS";
    public static final String EXTRA_NETWORK_TYPE = "com.ixvirio.meter.extra.networkType";

    public DataboosterService() {
        super("DataboosterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_DUMP_TRAFFIC_STATS.equals(intent.getAction())) {
            return;
        }
        TrafficStatsCollector collector = new TrafficStatsCollector(this);
        TrafficStatsCollector.NetworkType networkType =
                (TrafficStatsCollector.NetworkType) intent.getSerializableExtra(EXTRA_NETWORK_TYPE);
        if (networkType == null) {
            collector.enqueueStatsCollecting();
        } else {
            collector.enqueueStatsCollectingForNetworkType(networkType);
        }
    }
}
