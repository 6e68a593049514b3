/*
 * Receives broadcasts and routes each one by its action string to one of three handlers. The
 * handlers store view-pager page names through OffloaderUtils, create the HNDDialog from the
 * intent, or start the identifiers update in DeviceIdentifiersService. A null action is logged,
 * and an unrecognised action is ignored. Exceptions and other throwables are caught and logged, so
 * onReceive returns normally.
 */
package com.ixvirio.curator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.curator.OffloaderUtils;
import com.ixvirio.curator.curatorService.DeviceIdentifiersService;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.standardDialogs.hnd.HNDDialog;

public class OffloaderIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "OffloaderIntentReceiver";    

    /**
     * Reads the "view-pager-pages" string array and passes it to OffloaderUtils. A missing extra
     * reaches it as null. Any exception is logged here, so onReceive's own catch is not reached
     * for this path.
     */
    private void processViewPages(Context context, Intent intent) {
        try {
            Hotspot.hotspotLog(TAG, "Receiver got SERVICE_UPDATE_UI_VIEW_PAGES");
            String[] newPages =
                intent.getStringArrayExtra("view-pager-pages");
            OffloaderUtils.updateViewPagesPreferences(context, newPages);
         }
         catch (Exception ee) {
              Hotspot.hotspotLogStackTrace(TAG, ee);
         }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       try {
            // Do not block this thread i.e no long operations.
            // Make this method fast and spawn work off to Hotspot Service i.e Hotspot.
           String action = intent.getAction();

           // getAction can return null, so it is checked before equals is called on it.
           if (action == null) {
               Hotspot.hotspotLog(TAG, Log.INFO, "Received a null action");
           } else if (action.equals("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages")) {
               Hotspot.hotspotLog(TAG, Log.INFO, "Received a request for UI View pages");
               processViewPages(context, intent);
           } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow")) {
               Hotspot.hotspotLog(TAG, Log.INFO, "Received a request for a home network detection mDialog");
               HNDDialog.createDialog(context, intent);
           } else if (action.equals("com.ixvirio.hotspot.service.action.DEVICE_IDENTIFIERS_UPDATE")) {
               Hotspot.hotspotLog(TAG, Log.INFO, "Received a request for updated identifiers.");
               DeviceIdentifiersService.startActionDeviceIdentifiersUpdate(context);
           }
       }
       catch (Exception ee) {
           Hotspot.hotspotLogStackTrace(TAG, ee);
       }
       catch (Throwable tt) {
           // Catches Errors as well as Exceptions, so a failing handler is logged instead of
           // escaping the receiver.
           Hotspot.hotspotLogStackTrace(TAG, tt);
       }
    }
}
