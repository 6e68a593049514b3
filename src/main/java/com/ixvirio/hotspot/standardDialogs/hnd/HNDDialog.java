package com.ixvirio.hotspot.standardDialogs.hnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.CoreUtils;

/**
 * Home network detection: asks whether to join a network the device is often near (hex SSID in the
 * "ssid" extra). "Connect" opens the Wi-Fi settings. Either answer clears the pending notice in the
 * service, as dismissing its notification does.
 */
public class HNDDialog extends Activity {

	public static void createDialog(Context context, Intent intent) {
		Intent i = new Intent(context, HNDDialog.class);
		i.putExtras(intent);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String ssid = CoreUtils.unhexString(getIntent().getStringExtra("ssid"));
		new AlertDialog.Builder(this)
				.setTitle(R.string.hnd_dialog_title)
				.setMessage(getString(R.string.hnd_dialog_message, ssid))
				.setPositiveButton(R.string.hnd_dialog_connect, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				})
				.setNegativeButton(R.string.hnd_dialog_not_now, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Intent cleared = new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED");
						cleared.setPackage(getPackageName());
						sendBroadcast(cleared);
						finish();
					}
				})
				.show();
	}
}
