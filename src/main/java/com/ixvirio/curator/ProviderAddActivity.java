package com.ixvirio.curator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;

/**
 * Adds, edits or deletes the user's credential for one Easy Wi-Fi provider (extra provId). It is
 * started from ProviderListActivity (editing false) and from CredentialListActivity (editing
 * true). A provider that already has a credential (hasCredential) is edited rather than added.
 */
public class ProviderAddActivity extends Activity {

	private static final String TAG = "ProviderAddActivity";

	/**
	 * The provider's terms (extra tncUrl), or null. ProviderTncActivity moves it into its own layout
	 * to show it.
	 */
	public static WebView webView;

	private EasyWiFiManager mEasyWiFi;
	private int mProvId;
	private boolean mEditing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provider_add);

		Intent in = getIntent();
		mProvId = in.getIntExtra("provId", 0);
		mEditing = in.getBooleanExtra("editing", false) || in.getBooleanExtra("hasCredential", false);
		setTitle(in.getStringExtra("name"));
		((TextView) findViewById(R.id.provider_add_description)).setText(in.getStringExtra("description"));
		((TextView) findViewById(R.id.provider_add_help)).setText(in.getStringExtra("help"));
		if (in.getStringExtra("usernameLabel") != null) {
			((EditText) findViewById(R.id.provider_add_username)).setHint(in.getStringExtra("usernameLabel"));
		}

		String tncUrl = in.getStringExtra("tncUrl");
		webView = null;
		if (tncUrl != null) {
			webView = new WebView(this);
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(tncUrl);
			TextView tnc = (TextView) findViewById(R.id.provider_add_tnc);
			String tncLabel = in.getStringExtra("tncLabel");
			tnc.setText(tncLabel != null ? tncLabel : getString(R.string.provider_add_tnc));
			tnc.setVisibility(View.VISIBLE);
			tnc.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(ProviderAddActivity.this, ProviderTncActivity.class));
				}
			});
		}

		findViewById(R.id.provider_add_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit(false);
			}
		});
		View delete = findViewById(R.id.provider_add_delete);
		delete.setVisibility(mEditing ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit(true);
			}
		});

		// The buttons work once the service is bound
		mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
			public void serviceConnected() {
				setButtonsEnabled(true);
			}

			public void serviceDisconnected() {
				setButtonsEnabled(false);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mEasyWiFi.close();
		webView = null;
	}

	private void setButtonsEnabled(boolean enabled) {
		findViewById(R.id.provider_add_save).setEnabled(enabled);
		findViewById(R.id.provider_add_delete).setEnabled(enabled);
	}

	/**
	 * Sends the credential (or its deletion) to the service off the UI thread, which may wait on the
	 * network.
	 */
	private void submit(final boolean delete) {
		final String username = ((EditText) findViewById(R.id.provider_add_username)).getText().toString();
		final String password = ((EditText) findViewById(R.id.provider_add_password)).getText().toString();
		setButtonsEnabled(false);
		new Thread() {
			public void run() {
				boolean ok = false;
				try {
					if (delete) {
						ok = mEasyWiFi.credentialDelete(mProvId);
					} else if (mEditing) {
						ok = mEasyWiFi.credentialEdit(mProvId, username, password);
					} else {
						ok = mEasyWiFi.credentialAdd(mProvId, username, password);
					}
				} catch (Exception e) {
					Hotspot.hotspotLog(TAG, Log.ERROR, "Credential request failed: " + e.toString());
				}
				final boolean done = ok;
				runOnUiThread(new Runnable() {
					public void run() {
						submitted(done);
					}
				});
			}
		}.start();
	}

	/**
	 * On success a new credential is shown in the credential list; an edited or deleted one returns
	 * to it.
	 */
	private void submitted(boolean ok) {
		if (!ok) {
			Toast.makeText(this, R.string.provider_add_failed, Toast.LENGTH_LONG).show();
			setButtonsEnabled(true);
			return;
		}
		if (!mEditing) {
			startActivity(new Intent(this, CredentialListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		finish();
	}
}
