/*
 * Base activity that asks for runtime permissions at most once per install and reports back
 * through two abstract callbacks. ensurePermissions collects each permission not yet granted,
 * shows a rationale toast where the system suggests one, ORs that permission's bit into a request
 * code and calls requestPermissions. If nothing is requested, OnPermissionAvailableAlready runs
 * instead. The system later calls onRequestPermissionsResult, which logs each result, stores the
 * "permissions-requested" flag, calls OnPermissionGranted and clears the assuring flag that
 * ensurePermissions set.
 */
package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A superclass for activities, allowing centralized handling of
 * permission changes.
 *
 */
public abstract class DSActivity extends Activity {

	private static final String TAG = "DSActivity";

	/**
	 * Each constant is a distinct bit so that the request code records which permissions were
	 * asked for; for example, coarse plus fine location gives 0x1 | 0x2 = 0x3.
	 */
	public static final int MY_ACCESS_NETWORK_STATE = 1 << 2;// 0x00000004;
	public static final int MY_BROADCAST_STICKY = 1 << 3; // 0x00000008;
	public static final int MY_READ_PHONE_STATE = 1 << 10; // 0x400
	public static final int MY_ACCESS_COARSE_LOCATION = 1 << 0; // 0x00000001;
	public static final int MY_ACCESS_FINE_LOCATION = 1 << 1; // 0x00000002;
	public static final int MY_CHANGE_NETWORK_STATE = 1 << 13; // 0x00002000;
	public static final int MY_ACCESS_WIFI_STATE = 1 << 4; // 0x00000010;
	public static final int MY_CHANGE_WIFI_STATE = 1 << 5; // 0x00000020;
	public static final int MY_RECEIVE_BOOT_COMPLETED = 1 << 9; // 0x00000200;
	public static final int MY_INTERNET = 1 << 8;// 0x0100;

	/**
	 * Key in the "hotspot" preferences. Once it is true, ensurePermissions never shows the system
	 * dialog again.
	 */
	public static final String PERMISSIONS_REQUESTED = "permissions-requested";

	/**
	 * Set by compareAndSet in ensurePermissions and cleared at the end of
	 * onRequestPermissionsResult, so a second call made while a request is pending takes the early
	 * return.
	 */
	AtomicBoolean assuring = new AtomicBoolean(false);

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Hotspot.hotspotLog(TAG, 3, "requestCode=" + requestCode);

		// Relies on grantResults being parallel to permissions; results other than granted or
		// denied are not logged.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				Hotspot.hotspotLog(TAG, 3, "Permission Granted: " + permissions[i]);
			} else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				Hotspot.hotspotLog(TAG, 3, "Permission Denied: " + permissions[i]);
			}
		}

		// The flag is stored with the synchronous commit before the callback, so the stored value
		// is already true by the time subclass code runs.
		SharedPreferences sp = getSharedPreferences("hotspot", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(PERMISSIONS_REQUESTED, true);
		spe.commit();
		// Called whether each permission was granted or denied, so subclasses must check the
		// actual grant state themselves.
		OnPermissionGranted();
        assuring.set(false);
	}

	protected abstract void OnPermissionAvailableAlready();

	protected abstract void OnPermissionGranted();

	@TargetApi(Build.VERSION_CODES.M)
	protected void ensurePermissions() {
		// API 22 and below grant permissions at install time, so there is nothing to request at
		// runtime.
		if (Build.VERSION.SDK_INT <= 22) {
			// we allow for acquiring permission before this point, so only
			// requesting permission
			// on api targets 23 and later.
			OnPermissionAvailableAlready();
			return;
		}

        // only one permission check may run at a time
        if (!assuring.compareAndSet(false,  true)) {
            OnPermissionAvailableAlready();
            return;
        }

		SharedPreferences sp = getSharedPreferences("hotspot", MODE_PRIVATE);

		// Once any result has been received, later launches skip the request entirely, even if the
		// user denied permissions.
		if (sp.getBoolean(PERMISSIONS_REQUESTED, false)) {
			OnPermissionAvailableAlready();
			return;
		}
		
		int code = 0x0;

		ArrayList<String> permissions = new ArrayList<String>();
		// Each block follows the same pattern: the toast appears only when the system says a
		// rationale should be shown, but the permission and its bit are added either way.
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			code |= MY_ACCESS_COARSE_LOCATION;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			code |= MY_ACCESS_FINE_LOCATION;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
				Toast.makeText(this, "We need access the state of the network to determine the best connection ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
			code |= MY_ACCESS_NETWORK_STATE;
		}
		if (checkSelfPermission(Manifest.permission.BROADCAST_STICKY) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.BROADCAST_STICKY)) {
				Toast.makeText(this, "We need see if the network state changes ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.BROADCAST_STICKY);
			code |= MY_BROADCAST_STICKY;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE)) {
				Toast.makeText(this, "We need access your wifi state to keep you best connected ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
			code |= MY_ACCESS_WIFI_STATE;
		}
		if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE)) {
				Toast.makeText(this, "We need to see if your wifi state changes to keep you best connected ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
			code |= MY_CHANGE_WIFI_STATE;
		}
		if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
				Toast.makeText(this, "We need access the internet to keep you best connected", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.INTERNET);
			code |= MY_INTERNET;
		}
		if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
				Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
			}
			permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
			code |= MY_RECEIVE_BOOT_COMPLETED;
		}
		// If the resource cannot be read, mdn_usage stays 0, so READ_PHONE_STATE is still
		// requested; only a value of exactly 999 skips it.
		int mdn_usage = 0;
		try {
			mdn_usage = getResources().getInteger(R.integer.ds_msisdn_encoding);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Bad msisdn resource: " + e.toString());
		}
		if (mdn_usage != 999) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				// Should we show an explanation?
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					Toast.makeText(this, "We need to read your phone state to ensure we maintain the best connection", Toast.LENGTH_SHORT).show();
				}
				permissions.add(Manifest.permission.READ_PHONE_STATE);
				code |= MY_READ_PHONE_STATE;
			}
		}

		// The bitmask becomes the request code; for example, coarse location, fine location and
		// phone state give 0x1 | 0x2 | 0x400 = 0x403 (1027).
		if (permissions.size() > 0) {
			String[] permList = permissions.toArray(new String[permissions.size()]);
			Log.d(TAG, Arrays.toString(permList));
			Hotspot.hotspotLog(TAG, 4, "requesting permissions " + code);
			requestPermissions(permList, code);
		} else {
			OnPermissionAvailableAlready();
		}

	}

}
