/*
 * Hosts the system VPN consent dialog and passes its outcome back to HotspotService as a service
 * intent. If VpnService.prepare already grants permission, onCreate sends result 1 and finishes at
 * once. Otherwise it listens for screen on, screen off and user-present broadcasts. onResume shows
 * the dialog only when doDisplay finds the screen on and unlocked. When the device is not ready,
 * ScreenReceiver relaunches the activity once it is. onActivityResult maps the dialog outcome to
 * 0, 1 or 2, sends it and finishes.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.ixvirio.hotspot.core.Hotspot;

public class VpnPermissionContainerActivity extends Activity {

	private static final String TAG = VpnPermissionContainerActivity.class.getSimpleName();
	// constant guaranteed to not conflict with any result code values.
	private static final int RESULTCODE_NULL = Integer.MIN_VALUE;

	private ScreenReceiver mReceiver;

	private boolean mDisplayed = false;
	/**
	 * Left at RESULTCODE_NULL until onActivityResult stores the dialog's result code.
	 */
	private int mResultCode = RESULTCODE_NULL;

	/**
	 * True only when the screen is on, the keyguard is not locked and input is not restricted; if
	 * either system service cannot be queried, it logs and returns false.
	 */
	protected static boolean doDisplay(Context context) {
		boolean displayable = false;
		try {
			KeyguardManager myKM = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
			boolean lastRestrictedMode = myKM.inKeyguardRestrictedInputMode();
			boolean lastScreenLocked = false;
			// isKeyguardLocked needs API 16; below that, lastScreenLocked stays false and only the
			// restricted-input check applies.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				lastScreenLocked = myKM.isKeyguardLocked();
			}

			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			boolean lastScreenOn = powerManager.isScreenOn();

			if (lastScreenOn && (!lastScreenLocked) && (!lastRestrictedMode)) {
				displayable = true;
			}
		} catch (final Exception e) {
			Hotspot.hotspotLog(TAG, "VPN: doDisplay() - not able to poll keyguard and power management services.");
			e.printStackTrace();
		}
		return displayable;
	}

	/**
	 * When prepare returns null, consent is already given, so onActivityResult is called directly
	 * with RESULT_OK to share the normal result path.
	 */
	private void preparePermissionDialog(int requestCode)
			throws RemoteException {
		Intent i = VpnService.prepare(getApplicationContext());
		if (i == null) {
			onActivityResult(requestCode, RESULT_OK, null);
		} else {
			startActivityForResult(i, requestCode);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = VpnService.prepare(getApplicationContext());
		if (i == null) {
			Hotspot.hotspotLog(TAG, Log.INFO, "onCreate - already have vpn permission, early exit.");
			sendResponse(1);
			finish();
		} else {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			mReceiver = new ScreenReceiver();
			// Registered only while consent is missing; onDestroy unregisters it, and the null
			// check there covers the early-exit branch.
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
    public void onResume()
	{
        super.onResume();

        if (doDisplay(this)) {
        	Hotspot.hotspotLog(TAG, Log.INFO, "onResume - show vpn perm dialog.");

        	// Using the same flags as value and mask turns on exactly these four window flags and
        	// leaves the others alone.
        	getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        	try {
        		// Request code 2 is the only one onActivityResult treats as the VPN dialog.
        		preparePermissionDialog(2);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        } else {
        	Hotspot.hotspotLog(TAG, Log.INFO, "onResume - waiting for user activity to show vpn perm dialog.");
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		mResultCode = resultCode;

		// Result codes sent to the service: 0 for an unexpected outcome or unknown request, 1 for
		// permission granted, 2 for cancelled.
		int result = 0;

		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				Hotspot.hotspotLog(TAG, Log.INFO, "onActivityResult - permission activity - RESULT_OK starting VPN ");
				result = 1;
			} else if (resultCode == RESULT_CANCELED) {
				// A cancel does not always mean refusal, so prepare is checked again. If it now
				// returns null, the result is upgraded from 2 to 1.
				result = 2;
				Hotspot.hotspotLog(TAG, Log.INFO, "onActivityResult - permission activity - NOT RESULT_OK - retrying check  ");
				Intent i = VpnService.prepare(getApplicationContext());
				if(i == null){
					Hotspot.hotspotLog(TAG, Log.INFO, "onActivityResult - permission recheck success.");
					result = 1;
				}
			} else {
				Hotspot.hotspotLog(TAG, Log.WARN, "onActivityResult - Warning: permission activity - result was neither OK nor CANCELLED.");
			}
			break;
		default:
			Hotspot.hotspotLog(TAG, Log.ERROR, "onActivityResult - permission activity unknown requestCode: "+requestCode);
		}
		
		sendResponse(result);
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mDisplayed && (mResultCode == RESULTCODE_NULL)) {
			HotspotNotificationManager.getInstance()
					.cancelNotificationAfterTimeout(
							108,
							0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void sendResponse(int result) {
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.VpnPermissionResponse");
		// Limiting the intent to this app's package keeps it from resolving to a service in
		// another app.
		i.setPackage(getPackageName());
		i.putExtra("result", result);
		startService(i);
	}

	/**
	 * Restarts the activity after a screen broadcast once doDisplay allows it; SINGLE_TOP reuses
	 * an instance already on top, which then gets onResume and another chance to show the dialog.
	 */
	class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// bring the activity back once it is safe to display the dialog.
			if (doDisplay(context)) {
				Intent startIntent = new Intent(context,
						VpnPermissionContainerActivity.class);
				
				// started from a receiver context, so a new task is required.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(startIntent);
			}
		}
	}
}
