package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvirio.hotspot.actions.HotspotTCActions;
import com.ixvirio.hotspot.responses.HotspotTCResponses;

/**
 * A hotspot's terms, opened through HotspotAgent by the tap on the terms notification. Its extras
 * are the network's ssid and bssid, and msg: the terms the service's engine got from the server.
 * HotspotTCActions answers them.
 */
public class HotspotDisplayTCActivity extends Activity implements HotspotTCResponses {

	private final HotspotTCActions mActions = new HotspotTCActions();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotspot_tc);
		((TextView) findViewById(R.id.hotspot_tc_text)).setText(getIntent().getStringExtra("msg"));
		findViewById(R.id.hotspot_tc_accept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				// The acceptance goes to the server, off the UI thread
				new Thread() {
					public void run() {
						mActions.doAccept(HotspotDisplayTCActivity.this);
					}
				}.start();
			}
		});
		findViewById(R.id.hotspot_tc_decline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActions.doDecline(HotspotDisplayTCActivity.this);
			}
		});
		mActions.doStart(this, this, getIntent().getStringExtra("ssid"), getIntent().getStringExtra("bssid"));
	}

	/** The service is bound: the terms can be accepted. */
	public void onConnect() {
		findViewById(R.id.hotspot_tc_accept).setEnabled(true);
	}

	public void onFinishActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActions.doStop();
	}
}
