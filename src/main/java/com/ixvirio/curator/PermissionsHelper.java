/*
 * Requests the runtime permissions this app needs on Marshmallow and later, then fires a
 * PermissionsCallback. requestPermissions is the entry point: a static AtomicBoolean lets only one
 * request be pending across all instances. needAPermission decides whether anything is missing,
 * and compileNeededPermissions builds the list plus a bit mask used as the request code before the
 * Activity starts the system dialog. The hosting Activity must forward its
 * onRequestPermissionsResult here, which logs each outcome, clears the flag and fires the
 * callback. The ds_msisdn_encoding and use_vpn resources decide whether phone state, and coarse
 * location again, are also required.
 */
package com.ixvirio.curator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PermissionsHelper {
    private static final String TAG = "PermissionsHelper";

    /**
     * One bit per permission, OR'd by compileNeededPermissions into the request code; missing
     * coarse and fine location gives 0x0001 | 0x0002 = 0x0003.
     */
    private static final int MY_ACCESS_COARSE_LOCATION = 0x0001;
    private static final int MY_ACCESS_FINE_LOCATION = 0x0002;
    private static final int MY_ACCESS_NETWORK_STATE = 0x0004;
    private static final int MY_BROADCAST_STICKY = 0x0008;
    private static final int MY_ACCESS_WIFI_STATE = 0x0010;
    private static final int MY_CHANGE_WIFI_STATE = 0x0020;
    private static final int MY_INTERNET = 0x0100;
    private static final int MY_RECEIVE_BOOT_COMPLETED = 0x0200;
    private static final int MY_READ_PHONE_STATE = 0x0400;


    /**
     * Shared by every instance. requestPermissions claims it, and permissionsCompleted clears it,
     * so a second call while a dialog is open starts no new request.
     */
    private static AtomicBoolean mRequested = new AtomicBoolean(false);


    /**
     * May be null; each path that fires it checks first.
     */
    private PermissionsCallback mCallback = null;

    public PermissionsHelper() {

    }


    public PermissionsHelper(PermissionsCallback callback) {
        mCallback = callback;
    }


    /**
     * Releases the pending flag before running the callback, so a callback that starts a new
     * request is not refused.
     */
    private void permissionsCompleted(Context ctx) {
        mRequested.set(false);
        if (mCallback != null)
            mCallback.completed();
    }


    /**
     * Outcomes are only logged, so the callback fires whether or not anything was granted. A
     * cancelled request may deliver empty arrays; nothing is logged then, but completion still
     * happens.
     */
    public void onRequestPermissionsResult(Context ctx,
            int requestCode, String permissions[], int[] grantResults) {
        Hotspot.hotspotLog(TAG, Log.DEBUG, "requestCode=" + requestCode);

        // grantResults is read at the same index as permissions, relying on the platform giving
        // both arrays the same length.
        for (int ii = 0; ii < permissions.length; ++ii) {
            if (grantResults[ii] == PackageManager.PERMISSION_GRANTED) {
                Hotspot.hotspotLog(TAG, Log.DEBUG,
                        "Permission Granted: " + permissions[ii]);
            } else if (grantResults[ii] == PackageManager.PERMISSION_DENIED) {
                Hotspot.hotspotLog(TAG, Log.DEBUG,
                        "Permission Denied: " + permissions[ii]);
            }
        }

        permissionsCompleted(ctx);
    }


    @TargetApi(Build.VERSION_CODES.M)
    private boolean needAPermission(Activity ctx) {
        // Stays true unless all eight base permissions are granted and neither resource check
        // below finds phone state or coarse location missing.
        boolean needPerm = true;

        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.BROADCAST_STICKY) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED)
        {
            try {
                // Only values 0 and 1 make READ_PHONE_STATE required; any other value, or a
                // missing resource caught below, adds no requirement here.
                int msisdn = ctx.getResources().getInteger(R.integer.ds_msisdn_encoding);
                switch (msisdn) {
                    case 0:
                    case 1:
                         if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                             return true;
                }
            } catch (Exception k) {
                Hotspot.hotspotLog(TAG, Log.ERROR, "needAPermission - Bad msisdn resource: " + k.toString());
            }
            try {
                // A missing use_vpn resource is logged and treated as no VPN, so it adds no
                // requirement.
                boolean useVpn = ctx.getResources().getBoolean(R.bool.use_vpn);
                if (useVpn) {
                    if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                        return true;
                    if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        return true;
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, Log.WARN, "needAPermission - can't get vpn resource.");
            }

            needPerm = false;
        }

        return needPerm;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private int compileNeededPermissions(Activity ctx, ArrayList<String> permList) {
        // Appends each missing permission that permList does not already hold and ORs its bit into
        // the result. The contains checks stop phone state and coarse location being listed twice.
        // For example, with msisdn 1, use_vpn true and phone state missing, it is added once in
        // the msisdn block, bit 0x0400 is set once, and the VPN block skips it. Toasts appear only
        // when shouldShowRequestPermissionRationale is true.
        int results = 0;
        if (!permList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(ctx, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            results |= MY_ACCESS_COARSE_LOCATION;
        }


        if (!permList.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(ctx, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            results |= MY_ACCESS_FINE_LOCATION;
        }


        if (!permList.contains(Manifest.permission.ACCESS_NETWORK_STATE)
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
                Toast.makeText(ctx, "We need access the state of the network to determine the best connection ", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.ACCESS_NETWORK_STATE);
            results |= MY_ACCESS_NETWORK_STATE;
        }

        if (!permList.contains(Manifest.permission.BROADCAST_STICKY)
                && ctx.checkSelfPermission(Manifest.permission.BROADCAST_STICKY) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.BROADCAST_STICKY)) {
                Toast.makeText(ctx, "We need see if the network state changes ", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.BROADCAST_STICKY);
            results |= MY_BROADCAST_STICKY;
        }

        if (!permList.contains(Manifest.permission.ACCESS_WIFI_STATE)
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE)) {
                Toast.makeText(ctx, "We need access your wifi state to keep you best connected ", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.ACCESS_WIFI_STATE);
            results |= MY_ACCESS_WIFI_STATE;
        }

        if (!permList.contains(Manifest.permission.CHANGE_WIFI_STATE)
                && ctx.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE)) {
                Toast.makeText(ctx, "We need to see if your wifi state changes to keep you best connected ", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.CHANGE_WIFI_STATE);
            results |= MY_CHANGE_WIFI_STATE;
        }

        if (!permList.contains(Manifest.permission.INTERNET)
                && ctx.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                Toast.makeText(ctx, "We need access the internet to keep you best connected", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.INTERNET);
            results |= MY_INTERNET;
        }

        if (!permList.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED)
                && ctx.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                Toast.makeText(ctx, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
            }
            permList.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
            results |= MY_RECEIVE_BOOT_COMPLETED;
        }

        try {
            // Same resource rule as needAPermission, so the two methods agree on when phone state
            // is required.
            int msisdn = ctx.getResources().getInteger(R.integer.ds_msisdn_encoding);
            switch (msisdn) {
                case 0:
                case 1:
                    if (!permList.contains(Manifest.permission.READ_PHONE_STATE)
                            && ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            Toast.makeText(ctx, "We need to read your phone state to ensure we maintain the best connection", Toast.LENGTH_SHORT).show();
                        }
                        permList.add(Manifest.permission.READ_PHONE_STATE);
                        results |= MY_READ_PHONE_STATE;
                    }
                    break;
            }
        } catch (Exception k) {

            Hotspot.hotspotLog(TAG, "Bad msisdn resource: " + k.toString());
        }

        try {
            // When the VPN flag is on, phone state and coarse location are required; coarse
            // location is normally already listed by the first block.
            boolean useVpn = ctx.getResources().getBoolean(R.bool.use_vpn);
            if (useVpn) {
                if (!permList.contains(Manifest.permission.READ_PHONE_STATE)
                        && ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        Toast.makeText(ctx, "We need to read your phone state to provide a VPN service", Toast.LENGTH_SHORT).show();
                    }
                    permList.add(Manifest.permission.READ_PHONE_STATE);
                    results |= MY_READ_PHONE_STATE;
                }
                if (!permList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                        && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ctx.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Toast.makeText(ctx, "We need location to provide a VPN service", Toast.LENGTH_SHORT).show();
                    }
                    permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    results |= MY_ACCESS_COARSE_LOCATION;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, Log.WARN, "requestPermissions - can't get vpn resource.");
        }

        // If only fine location and wifi state are missing, this returns 0x0002 | 0x0010 = 0x0012.
        return results;
    }


    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(Activity ctx) {
        try {
            // compareAndSet tests and claims the pending flag in one atomic step, so of two
            // concurrent calls only one goes on.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && mRequested.compareAndSet(false, true)) {

                // Nothing is missing, so finish at once; this also clears the flag just claimed.
                if (!needAPermission(ctx)) {
                    permissionsCompleted(ctx);
                    return;
                }

                ArrayList<String> permList = new ArrayList<String>();
                // The mask doubles as the request code that comes back to
                // onRequestPermissionsResult, where it is only logged.
                int requestCode = compileNeededPermissions(ctx, permList);

                if (permList.size() > 0) {
                    // After the request below is made, the flag stays set until the Activity
                    // forwards the result to onRequestPermissionsResult.
                    String[] permissions = permList.toArray(new String[permList.size()]);
                    Hotspot.hotspotLog(TAG, Log.INFO, "requesting permissions " + requestCode);
                    // Request permission. It's possible this can be auto answered if device policy
                    // sets the permission in a given state or the user denied the request previously
                    // and checked "Never ask again".
                    ctx.requestPermissions(permissions, requestCode);
                } else {
                    // If the compiled list is empty, finish at once so the flag does not stay set.
                    permissionsCompleted(ctx);
                }
            } else {
                // Reached before Marshmallow, where permissions are granted at install, or when a
                // request is already pending. The callback fires at once in both cases, and the
                // flag is left as it is.
                if (mCallback != null)
                    mCallback.completed();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in requestPermissions: " + e.toString());
            // Any exception, including one from the platform request, still completes the flow,
            // releasing the flag and firing the callback.
            permissionsCompleted(ctx);
        }
        finally {
            // Logs whether a request is still outstanding once this call returns.
            Hotspot.hotspotLog(TAG, "Permission request pending: " + mRequested.get());
        }
    }
}
