/*
 * Asks for the runtime permissions the hotspot code needs, and once a request has been recorded in
 * the private "hotspot" preferences, later calls skip the request. Subclasses call
 * ensurePermissions. It either finds nothing to ask for and calls OnPermissionAvailableAlready, or
 * sends one request whose request code is the OR of the MY_* bits for the missing permissions. The
 * platform's answer arrives in onRequestPermissionsResult, which records that the request happened
 * and calls OnPermissionGranted. The atomic assuring flag stops a second ensurePermissions call
 * from starting another request while one is pending.
 */
package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DSFragmentActivity extends FragmentActivity{


    /**
     * Single-bit flags that are ORed into the request code. For example, missing coarse and fine
     * location gives 1|2 = 3, and adding READ_PHONE_STATE gives 3|1024 = 1027. Every bit that
     * ensurePermissions sets fits in the low 16 bits, which FragmentActivity requires of a
     * permission request code.
     */
    public static final int MY_ACCESS_COARSE_LOCATION = 1;
    public static final int MY_ACCESS_FINE_LOCATION = 2;
    public static final int MY_ACCESS_NETWORK_STATE = 4;
    public static final int MY_BROADCAST_STICKY = 1<<3;
    public static final int MY_ACCESS_WIFI_STATE = 1<<4;
    public static final int MY_CHANGE_WIFI_STATE = 1<<5;
    public static final int MY_INTERNET = 1<<8;
    public static final int MY_RECEIVE_BOOT_COMPLETED = 1<<9;
    public static final int MY_READ_PHONE_STATE = 1<<10;
    public static final int MY_CHANGE_NETWORK_STATE = 1<<13;

    private static final String TAG = "DSFragmentActivity";

    /**
     * Claimed by ensurePermissions through compareAndSet and cleared in
     * onRequestPermissionsResult, so only one caller at a time can start a request.
     */
    AtomicBoolean assuring = new AtomicBoolean(false);

    /**
     * Called after the user answers the permission dialog, whatever was granted or denied.
     */
    protected abstract void OnPermissionGranted();
    /**
     * Called whenever ensurePermissions sends no request: below API 23, while the flag is held,
     * after an earlier request was recorded, or when every checked permission is already held.
     */
    protected abstract void OnPermissionAvailableAlready();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Hotspot.hotspotLog(TAG, Log.DEBUG, "requestCode=" + requestCode);

        // Only logs each answer; grantResults is indexed in step with permissions.
        for(int i=0; i<permissions.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Hotspot.hotspotLog(TAG, Log.DEBUG, "Permission Granted: " + permissions[i]);
            }
            else if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Hotspot.hotspotLog(TAG, Log.DEBUG, "Permission Denied: " + permissions[i]);
            }

        }
        // Once this is stored, every later ensurePermissions call goes straight to
        // OnPermissionAvailableAlready, even if some permissions were denied.
        SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("permissions-requested", true);
        spe.commit();

        // The grant results are not passed on, so a subclass that needs them has to query
        // checkSelfPermission itself.
        OnPermissionGranted();
        // Cleared only after the callback returns, so an ensurePermissions call made from inside
        // OnPermissionGranted still finds the flag set and takes the else branch.
        assuring.set(false);
    }

    /**
     * Here we verify if we have not yet ensured the permissions, and if needed
     * we request them... on Android SDK 23 and newer the result hits the
     * DSFragmentActivity.onRequestPermissionsResult callback, with the requestCode
     * being a bitmap of the MY_* flags for the permissions that were requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void ensurePermissions()  {
        // The flag is only claimed on API 23 and newer; below that, permissions are granted from
        // the manifest at install and the else branch reports them available.
        if(Build.VERSION.SDK_INT  > 22
                && assuring.compareAndSet(false, true) ) {
            SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
            // This return leaves assuring set, so later calls on this activity take the else
            // branch unless onRequestPermissionsResult runs.
            if(sp.getBoolean("permissions-requested", false)) {
                OnPermissionAvailableAlready();
                return;
            }
            // code gathers one MY_* bit per missing permission, and the list holds the permission
            // names in the order the checks run.
            int code = 0x0;
            ArrayList<String> permissions = new ArrayList<String>();

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast is only a hint; the permission is added to the request
                // either way.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
                }
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                code |= MY_ACCESS_COARSE_LOCATION;
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
                }
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                code |= MY_ACCESS_FINE_LOCATION;
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
                    Toast.makeText(this, "We need access the state of the network to determine the best connection ", Toast.LENGTH_SHORT).show();
                }
                permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                code |= MY_ACCESS_NETWORK_STATE;
            }

            if (checkSelfPermission(Manifest.permission.BROADCAST_STICKY)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BROADCAST_STICKY)) {
                    Toast.makeText(this, "We need see if the network state changes ", Toast.LENGTH_SHORT).show();
                }
                permissions.add(Manifest.permission.BROADCAST_STICKY);
                code |= MY_BROADCAST_STICKY;
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE)) {
                    Toast.makeText(this, "We need access your wifi state to keep you best connected ", Toast.LENGTH_SHORT).show();
                }
                permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
                code |= MY_ACCESS_WIFI_STATE;
            }

            if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE)) {
                    Toast.makeText(this, "We need to see if your wifi state changes to keep you best connected ", Toast.LENGTH_SHORT).show();
                }

                permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
                code |= MY_CHANGE_WIFI_STATE;
            }

            if (checkSelfPermission(Manifest.permission.INTERNET)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                    Toast.makeText(this, "We need access the internet to keep you best connected", Toast.LENGTH_SHORT).show();
                }

                permissions.add(Manifest.permission.INTERNET);
                code |= MY_INTERNET;
            }

            if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                    Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
                }

                permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
                code |= MY_RECEIVE_BOOT_COMPLETED;
            }
            // Stays 0 if the resource lookup throws, so READ_PHONE_STATE is still checked in that
            // case.
            int mdnUsage= 0;
            try {

                mdnUsage = getResources().getInteger(R.integer.ds_msisdn_encoding);
            }
            catch(Exception e) {
                Hotspot.hotspotLog(TAG, "msisdn resource bad: " + e.toString());
            }
            // An msisdn encoding of 999 means the phone state is not needed
            if (mdnUsage != 999 && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    Toast.makeText(this, "We need to read your phone state to ensure we maintain the best connection", Toast.LENGTH_SHORT).show();
                }

                permissions.add(Manifest.permission.READ_PHONE_STATE);
                code |= MY_READ_PHONE_STATE;
            }
            // An empty list means every checked permission is held, so no dialog is shown and the
            // result callback never fires.
            if(permissions.size()>0) {
                String[] permList = permissions.toArray(new String[permissions.size()]);
                Log.d(TAG, permList.toString());
                Hotspot.hotspotLog(TAG, Log.INFO, "requesting permissions: " + code);
                // The answer comes back later through onRequestPermissionsResult, carrying this
                // code.
                requestPermissions(permList, code);
            }
            else {
                OnPermissionAvailableAlready();
            }
        }
        else {
            // Reached below API 23, or when another call already holds assuring.
            OnPermissionAvailableAlready();
        }
    }
}
