/*
 * Refreshes the device identifiers off the main thread. The static starter sends an explicit
 * intent carrying the update action, and IntentService hands each such intent to onHandleIntent on
 * its worker thread, one at a time. The handler runs
 * DeviceIdentifiersHelper.updateDeviceIdentifiers and writes any exception to the Hotspot log.
 */
package com.ixvirio.curator.curatorService;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.curator.DeviceIdentifiersHelper;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DeviceIdentifiersService extends IntentService {
    public static final String ACTION_DEVICE_IDENTIFIERS_UPDATE = "com.ixvirio.curator.curatorService.action.DEVICE_IDENTIFIERS_UPDATE";

    private static final String TAG = "DeviceIdentifiersService";

    public static void startActionDeviceIdentifiersUpdate(Context context) {
        Intent i = new Intent(context, DeviceIdentifiersService.class);
        i.setAction(ACTION_DEVICE_IDENTIFIERS_UPDATE);
        // Limits delivery to this app's own package.
        i.setPackage(context.getPackageName());
        context.startService(i);
    }

    public DeviceIdentifiersService() {
        super("DeviceIdentifiersService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Null intents and any other action are ignored, so nothing else triggers an update.
            if (ACTION_DEVICE_IDENTIFIERS_UPDATE.equals(action)) {
                handleActionDeviceIdentifiersUpdate(this);
            }
        }

    }

    /**
     * Updates the device identifiers through the helper, logging any failure.
     *
     * @param context the context
     */
    private void handleActionDeviceIdentifiersUpdate(final Context context) {
        try {
            DeviceIdentifiersHelper dih = new DeviceIdentifiersHelper(context);
            dih.updateDeviceIdentifiers();
        } catch (Exception e) {
            // The failure is logged twice, first as a message and then with its stack trace, and
            // not rethrown, so the service finishes handling the intent normally.
            Hotspot.hotspotLog(TAG, Log.ERROR, "Exception when trying to fetch device ids: " + e.toString());
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }
}
