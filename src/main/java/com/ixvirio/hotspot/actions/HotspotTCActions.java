/*
 * Drives one terms-and-conditions session for a single network, reporting back through a
 * HotspotTCResponses callback. doStart stores the target SSID, BSSID and callback, then creates an
 * EasyWiFiManager. Once that manager reports its service connected, onCreateContinued cancels the
 * pending notification, requests a connection if the device is on another network, and posts
 * onConnect to the main thread. doAccept or doDecline then act on the stored network, each
 * requesting a service action and calling onFinishActivity, and doStop closes the manager. All of
 * these share the instance's fields, so doStart must run first.
 */
package com.ixvirio.hotspot.actions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotTCResponses;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;

public class HotspotTCActions {

private EasyWiFiManager mEasyWiFi = null;
private HotspotTCResponses mResponse;
private String mSsid = null;
private String mBssid = null;
private static final String TAG = "HotspotTCActions";

private static HotspotTCActions sInstance = null;

public HotspotTCActions()
{
// Nothing to do at the moment
}

public static HotspotTCActions getInstance()
{
    if (sInstance == null) {
        sInstance = new HotspotTCActions();
    }

    return sInstance;
}

public void doStart(final Context ctx, HotspotTCResponses response, String ssid, String bssid) {
    Hotspot.hotspotLog(TAG, "doStart");

    mSsid = ssid;
    mBssid = bssid;
    mResponse = response;
    mEasyWiFi = new EasyWiFiManager(
        ctx,
        new EasyWiFiManagerCallbacks() {

            @Override
            public void serviceConnected() {
                Hotspot.hotspotLog(TAG, "serviceConnected");
                // The rest of the setup waits until the manager's service is connected, so
                // acceptTC is only reached once setup has begun.
                onCreateContinued(ctx);
            }

            @Override
            public void serviceDisconnected() {
                Hotspot.hotspotLog(TAG, "serviceDisconnected");
            }
        }
    );

}

public void onCreateContinued(Context ctx) {
    Hotspot.hotspotLog(TAG, "onCreateContinued");
    // Cancel the pending notification
    Object notificationManagerObject = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManagerObject != null) {
        NotificationManager nm = (NotificationManager)notificationManagerObject;
        // Cancels the notification posted under id 102. The connection check below runs only when
        // the notification service is available.
        nm.cancel(102);

        try {
            WifiManager wm = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                SSID current = new SSID(wm.getConnectionInfo());

                // A ConnectTo request is sent only when the current connection's SSID does not
                // equal the stored target.
                if (!current.equals(mSsid)) {
                    connectTo(ctx, mSsid, mBssid);
                }

            }
        }

        catch (Exception e) {
            // Any failure while reading the current connection falls back to requesting the
            // connection anyway.
            connectTo(ctx, mSsid, mBssid);
        }

    }

    // Posting to the main looper runs onConnect on the main thread, whichever thread delivered
    // serviceConnected; it runs even when no connect request was sent.
    new Handler(Looper.getMainLooper()).post(new Runnable() {

        @Override
        public void run() {
            Hotspot.hotspotLog(TAG, "Calling onConnect on main thread");
            mResponse.onConnect();
        }
    });
}

private void connectTo(Context ctx, String ssid, String bssid) {
    Hotspot.hotspotLog(TAG, "Connecting to "+ssid);
    // Sent to the app's own service with the stored network and blacklist set to false, unlike the
    // decline path, which sends DisableNetwork.
    Intent i = new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo");
    i.setPackage(ctx.getPackageName());
    i.putExtra("ssid", ssid);
    i.putExtra("bssid", bssid);
    i.putExtra("blacklist", false);
    ctx.startService(i);

}

public boolean doDecline(Context ctx) {
    Hotspot.hotspotLog(TAG, "doDecline");

    // A null context returns false without sending anything or calling the response.
    if(ctx == null) {
        // Ignore the request
        return false;
    }

    Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisableNetwork");
    i.setPackage(ctx.getPackageName());
    i.putExtra("ssid", mSsid);
    i.putExtra("bssid", mBssid);
    ctx.startService(i);
    // The response is told to finish only after the DisableNetwork request has been started.
    mResponse.onFinishActivity();
    return true;
}

public boolean doAccept(Context ctx) {
    Hotspot.hotspotLog(TAG, "TC acceptance in progress");

    if(ctx == null) {
        Hotspot.hotspotLog(TAG, "TC acceptance failed - have you called doStart");
        // We'll make the assumption that doStart has not been called
        return false;
    }

    // The acceptTC result only decides whether a Login request is sent. Either way, the method
    // returns true and asks the response to finish.
    boolean retval = mEasyWiFi.acceptTC(mSsid, mBssid);
    if (retval) {
        Hotspot.hotspotLog(TAG, "TC acceptance success - trigger a new login");
        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.Login");
        i.setPackage(ctx.getPackageName());
        ctx.startService(i);
    }
    else
        Hotspot.hotspotLog(TAG, "TC acceptance failure");

    mResponse.onFinishActivity();
    return true;
}

public void doStop() {
    Hotspot.hotspotLog(TAG, "doStop");
    // The null check lets doStop run safely even when doStart was never called.
    if (mEasyWiFi != null) {
        mEasyWiFi.close();
    }
}






}



/* end of file */
