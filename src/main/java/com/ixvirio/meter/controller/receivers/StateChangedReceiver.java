/*
 * Listens for connectivity-change broadcasts and, when the reported network has moved to the
 * disconnected state, starts DataboosterService with a dump-traffic-stats action tagged with the
 * kind of network that dropped. The network type extra is WIFI for Wi-Fi or WiMAX links and MOBILE
 * for every other type.
 */
package com.ixvirio.meter.controller.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixvirio.meter.controller.models.TrafficStatsCollector;
import com.ixvirio.meter.controller.services.DataboosterService;

public class StateChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "StateChangedReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);

            if (action != null &&
                    (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
                Log.d(TAG, "received" + action);
                NetworkInfo netInf = (NetworkInfo)intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (netInf != null) {
                    Log.d(TAG, "network state = "
                            + netInf.getState().name());
                    // Only the DISCONNECTED state starts the service; connecting, connected and
                    // the other states are only logged, and a missing network info extra does
                    // nothing.
                    if (netInf.getState().equals(NetworkInfo.State.DISCONNECTED)) {

                        Intent dumpServiceIntent = new Intent(context, DataboosterService.class);
                        dumpServiceIntent.setAction("com.ixvirio.meter.action.DUMP_TRAFFIC_STATS");
                        dumpServiceIntent.putExtra("com.ixvirio.meter.extra.networkType",
                                (netInf.getType() == ConnectivityManager.TYPE_WIFI ||
                                        netInf.getType() == ConnectivityManager.TYPE_WIMAX) ?
                                                TrafficStatsCollector.NetworkType.WIFI :
                                                    TrafficStatsCollector.NetworkType.MOBILE);
                        context.startService(dumpServiceIntent);
                    }
                }
            }
        } catch (Throwable t) {
            // Every Throwable is caught and logged at debug level so that none escapes onReceive.
            // This includes failures from reading the extra or starting the service.
            Log.d(TAG, "StateChangedReceiver Error", t);
        }
    }
}
