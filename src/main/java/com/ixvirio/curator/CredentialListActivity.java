/*
 * Lists the stored credentials and lets the user open one for editing or add a new one. On each
 * resume it shows a cancellable progress dialog, clears the list, and creates an EasyWiFiManager
 * if none is held; once the service connects, onResumeContinued runs on a background thread,
 * converts the service's credential maps into CredentialEntry objects and posts an adapter back to
 * the UI thread. Cancelling the dialog sets queryInterrupted, which makes the thread skip parsing
 * or showing results. Pausing closes the manager, so each resume reconnects before loading.
 */
package com.ixvirio.curator;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.service.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CredentialListActivity extends ListActivity {
	
	/**
	 * Written by the background thread in parseCredentialList and read right after in the same
	 * thread; null when the service returned no list.
	 */
	ArrayList<CredentialEntry> credentials = null;
	
	private SimpleProgressDialog mProgress = null;
	private EasyWiFiManager mEasyWiFi = null;
	
	/**
	 * Set when the user cancels the progress dialog; the loading thread checks it before and after
	 * parsing and clears it when done.
	 */
	private boolean queryInterrupted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // The window feature must be requested before setContentView, and the icon set after it,
        // which is why the same check appears twice around that call.
        if(getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms)){
        	if (Build.VERSION.SDK_INT < 11) {
        		requestWindowFeature(Window.FEATURE_LEFT_ICON);
        	}
        }
		
		setContentView(R.layout.credential_list);
		
		if(getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms)){
			if (Build.VERSION.SDK_INT < 11) {
				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.ds_app_icon);
			}
		}

		Button button = (Button) findViewById(R.id.credential_list_layout_add_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showAddAccountActivity();
            }
        });
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
			mEasyWiFi = null;
		}
		hideProgress();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
			mEasyWiFi = null;
		}
	}
	
	/**
	 * in onResume(), the parsing of the saved data is performed in a background thread
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Starts each resume with a fresh load that has not been cancelled, even if an earlier one
		// was.
		queryInterrupted = false;
		showProgress();
		// Clears the old rows so stale credentials are not shown while the new list loads.
		setListAdapter(null);
		if (mEasyWiFi != null) {
			onResumeContinued();
		} else {
			mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {

				public void serviceConnected() {
					onResumeContinued();
				}

				public void serviceDisconnected() {
				}
			});
		}
	}
	
	public void onResumeContinued() {
		new Thread() {
			public void run() {
				//get the list of stored credentials and show them in the list
				if (!queryInterrupted) {
					parseCredentialList();
					// An empty or null list leaves the adapter cleared, so the screen shows no
					// rows rather than old data.
					if (!queryInterrupted && (credentials != null) && (credentials.size() > 0)) {

						final ArrayAdapter<CredentialEntry> arrayAdapter = new ArrayAdapter<CredentialEntry>(CredentialListActivity.this, android.R.layout.simple_list_item_1, credentials); 	
						// The adapter is built on this thread, but setting it touches views, so it
						// is posted to the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								setListAdapter(arrayAdapter);
							}
						});
					}
				}
				queryInterrupted = false;
				hideProgress();
			}
		}.start();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		CredentialEntry cred = (CredentialEntry) l.getItemAtPosition(position);
		//create intent to call the ProviderAddActivity 
		Intent i = new Intent();
		i.setClassName(getPackageName(), ProviderAddActivity.class.getName());
		if (cred.name != null) i.putExtra("name", cred.name);
		if (cred.description != null) i.putExtra("description", cred.description);
		if (cred.type != null) i.putExtra("type", cred.type);
		if (cred.help != null) i.putExtra("help", cred.help);
		if (cred.usernameLabel != null) i.putExtra("usernameLabel", cred.usernameLabel);
		if (cred.tncLabel != null) i.putExtra("tncLabel", cred.tncLabel);
		if (cred.tncUrl != null) i.putExtra("tncUrl", cred.tncUrl);
		// authType and provId are always sent, as 0 when the service map lacked them; the string
		// extras are sent only when present.
		i.putExtra("authType", cred.authType);
		i.putExtra("provId", cred.provId);
		i.putExtra("editing", true);
		startActivity(i);
	}
	
	
	/**
	 * this is called when the 'add account' button is clicked, and simply starts
	 * the activity where the list of possible providers is presented
	 */
	private void showAddAccountActivity() {
		Intent i = new Intent(this, ProviderListActivity.class);
		startActivity(i);
	}
	
	/**
	 * One row of the list, holding the fields copied from a service credential map.
	 */
	private static class CredentialEntry {
		String name;
		String description;
		String type;
		String help;
		String usernameLabel;
		String tncLabel;
		String tncUrl;
		int authType;
		int provId;
		
		/** this is important - the toString() method of objects shown in a list view is
		 * what is displayed in each row of the list view
		 */
		public String toString() {
			return name;
		}
	}
	
	/**
	 * converts the credential maps returned by the service into credential entries
	 */
	@SuppressWarnings("unchecked")
	private void parseCredentialList() {
		// Reads the field once into a local, since onPause can set mEasyWiFi to null from the UI
		// thread while this runs in the background.
		EasyWiFiManager manager = mEasyWiFi;
		List creds = (manager != null) ? manager.credentialList() : null;
		if (creds != null) {
			credentials = new ArrayList<CredentialEntry>();
			int credSize = creds.size();
			for (int i = 0; i < credSize; i++) { 
				Map cred = (Map) creds.get(i);
				CredentialEntry credEntry = new CredentialEntry();
				credEntry.name = (String) cred.get("name");
				credEntry.description = (String) cred.get("description");
				credEntry.type = (String) cred.get("type");
				credEntry.help = (String) cred.get("help");
				credEntry.usernameLabel = (String) cred.get("usernameLabel");
				credEntry.tncLabel = (String) cred.get("tncLabel");
				credEntry.tncUrl = (String) cred.get("tncUrl");
				// Missing numeric entries leave the field at its default of 0 rather than failing
				// the cast on null.
				if (cred.get("authType") != null) {
					credEntry.authType = (Integer) cred.get("authType");
				}
				if (cred.get("provId") != null) {
					credEntry.provId = (Integer) cred.get("provId");
				}
				credentials.add(credEntry);
			}
		} else {
			credentials = null;
		}
	}

	
	private void showProgress() {
		// Only one dialog is shown at a time; a second call while it is open does nothing.
		if (mProgress == null) {
			mProgress = SimpleProgressDialog.show(this, null, null, true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling clears the reference so hideProgress does not dismiss it
							// again.
							mProgress = null;
							queryInterrupted = true;
						}
					});
		}
	}
	   
	private void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
	
}
