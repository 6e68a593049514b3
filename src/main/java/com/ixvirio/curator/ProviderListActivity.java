package com.ixvirio.curator;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.service.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ProviderListActivity class is an Activity displaying a searchable list
 * of providers matching a particular search string.
 *
 */
public class ProviderListActivity extends ListActivity {

    private static final String TAG = "ProviderListActivity";

    private ProviderEntry selectedProvider = null;

    private EditText mSearchBox = null;

    private String mSearchQuery = null;

    private ArrayAdapter<ProviderEntry> mArrayAdapter = null;

    private EasyWiFiManager mEasyWiFi = null;

    private SimpleProgressDialog mProgress = null;

    /**
     * Lets the worker thread in _doListUpdate wait until the UI thread has copied the search text
     * into mSearchQuery.
     */
    private Object waitObj = new Object();

    /**
     * Held by each worker thread for the whole of _doListUpdate, so searches run one at a time.
     */
    private final Object updateLock = new Object();

    /**
     * Set by cancelling the progress dialog. The worker thread checks it before and after the
     * provider query, so a cancelled search never reaches the list. It is cleared when a query
     * finishes and on resume.
     */
    private boolean queryInterrupted = false;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, and the icon drawable can only be
        // set after it, so the same check appears on both sides. It applies only below API 11.
        if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms) && Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        setContentView(R.layout.provider_list);

        if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms) && Build.VERSION.SDK_INT < 11) {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    R.drawable.ds_app_icon);
        }

        // View setup waits until the service connects, so before then the search box has no
        // listeners and no list is loaded.
        mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {

            @Override
            public void serviceConnected() {
                onCreateContinued();
            }

            @Override
            public void serviceDisconnected() {
            }
        });
    }

    /**
     * This is called after the service connection is established. The activity
     * was already created but we had to wait for the service to be connected
     * before using EasyWiFi.
     */

    public void onCreateContinued() {

        mSearchBox = (EditText) findViewById(R.id.provider_list_search_box);
        mSearchBox.setHint(getString(R.string.enter_search_query));
        mSearchBox.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

                // Only the key-up of Enter is consumed. Its key-down and every other key return
                // false, so the EditText still handles them.
                boolean rc = false;

                // Perform action on key press
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                    rc = true;

                    // Clear the virtual keyboard
                    InputMethodManager iman = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    iman.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    doListUpdate();
                }

                return rc;
            }
        });

        Button searchButton = (Button) findViewById(R.id.provider_list_search_button);
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doListUpdate();
            }
        });

        // The initial load uses whatever text the box currently holds.
        doListUpdate();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new visit starts with no pending cancellation.
        queryInterrupted = false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mEasyWiFi != null) {
            mEasyWiFi.close();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // This only dismisses the dialog; a query still running is not flagged as interrupted.
        hideProgress();
    }

    /**
     * Create a new thread to perform the Provider List update.
     * This prevents blocking the UI.
     */
    private void doListUpdate() {
        // Each call starts a separate thread, and overlapping searches are serialised on updateLock.
        Thread thread = new Thread() {
            @Override
            public void run() {
                synchronized (updateLock) {
                    _doListUpdate();
                }
            }
        };
        thread.start();
    }

    /**
     * Perform a Provider List update.
     *
     * This method is executed outside of the UI thread. Therefore, all
     * operations that interact with the UI thread must be wrapped in a runOnUiThread
     */
    private void _doListUpdate() {

        try {

            // The query text is read from mSearchBox on the UI thread and handed back through
            // waitObj.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showProgress();
                    mSearchQuery = mSearchBox.getText().toString();

                    Hotspot.hotspotLog(TAG, "mSearch = " + mSearchQuery);

                    synchronized (waitObj) {
                        waitObj.notify();
                    }
                }
            });

            try {
                synchronized (waitObj) {
                    // The wait is bounded at 1000 ms. If the UI runnable notifies before this wait
                    // begins, the thread resumes on the timeout instead of blocking forever.
                    waitObj.wait(1000);
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception " + e);
            }

            if (!queryInterrupted) {
                // This is a blocking service call on this worker thread.
                final ArrayList<ProviderEntry> providers = parseProviderList(mSearchQuery);

                // Checked again because the dialog can be cancelled while providerList is running.
                if (!queryInterrupted) {

                    if (providers != null) {

                        // Populate the UI with the results
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first result set creates the adapter over the returned list;
                                // later ones clear and refill it in place.
                                if (mArrayAdapter != null) {
                                    mArrayAdapter.clear();

                                    for (ProviderEntry provider : providers) {
                                        mArrayAdapter.add(provider);
                                    }

                                    mArrayAdapter.notifyDataSetChanged();
                                } else {
                                    mArrayAdapter = new ArrayAdapter<ProviderEntry>(
                                            ProviderListActivity.this,
                                            android.R.layout.simple_list_item_1,
                                            providers
                                            );
                                    setListAdapter(mArrayAdapter);
                                }
                            }
                        });
                    }

                    // Skipped on cancel, where the cancel listener has already dropped the dialog.
                    hideProgress();
                }

            }

            // Reset so the next search starts uncancelled.
            queryInterrupted = false;

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception " + e);
            queryInterrupted = false;
            hideProgress();
        }
    }

    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In the non-error case add all provider info from the clicked row into the intent
        ProviderEntry prov = (ProviderEntry) l.getItemAtPosition(position);
        selectedProvider = prov;
        // provId -1 marks the "no results" row, which opens nothing. An entry whose map lacked
        // provId keeps 0 and is still clickable.
        if (prov.provId != -1) {
            Intent i = new Intent();
            i.setClassName(getPackageName(), ProviderAddActivity.class.getName());
            // Optional strings are added only when present. authType, provId and hasCredential are
            // always sent, with 0 and false as defaults.
            if (prov.name != null) {
                i.putExtra("name", prov.name);
            }
            if (prov.description != null) {
                i.putExtra("description", prov.description);
            }
            if (prov.type != null) {
                i.putExtra("type", prov.type);
            }
            if (prov.help != null) {
                i.putExtra("help", prov.help);
            }
            if (prov.usernameLabel != null) {
                i.putExtra("usernameLabel", prov.usernameLabel);
            }
            if (prov.tncLabel != null) {
                i.putExtra("tncLabel", prov.tncLabel);
            }
            if (prov.tncUrl != null) {
                i.putExtra("tncUrl", prov.tncUrl);
            }
            i.putExtra("authType", prov.authType);
            i.putExtra("provId", prov.provId);
            i.putExtra("hasCredential", prov.hasCredential);
            i.putExtra("editing", false);
            startActivity(i);
        }
    }

    /**
     * Returns the last row clicked, including the placeholder row, or null before any click.
     */
    public ProviderEntry getSelectedProvider() {
        return selectedProvider;
    }

    /**
     * Make an Easy Wi-Fi providerList call with the provided search string,
     * and convert the resulting list of maps into an ArrayList of ProviderEntry
     * objects.
     *
     * @param search Search text entered by the user through the search box
     * @return ArrayList of ProviderEntry objects
     */
    private ArrayList<ProviderEntry> parseProviderList(String search) {
        // Get a searchable providers array
        List provs = mEasyWiFi.providerList(search);

        // Add the data that we care about into the ArrayList to be used for the listview
        ArrayList<ProviderEntry> providers = new ArrayList<ProviderEntry>();

        // A null or empty result becomes a single placeholder row, so the returned list is never
        // null or empty.
        if ((provs == null) || (provs.size() == 0)) {
            // Add an empty search result to the list
            ProviderEntry entry = new ProviderEntry();
            entry.name = getString(R.string.no_results_found);
            // Set provId to -1 to identify this entry as the "empty" case
            entry.provId = -1;
            providers.add(entry);
        } else {
            Map prov;
            int provSize = provs.size();
            for (int i = 0; i < provSize; i++) {
                prov = (Map) provs.get(i);
                ProviderEntry entry = new ProviderEntry();
                entry.name = (String) prov.get("name");
                entry.description = (String) prov.get("description");
                entry.type = (String) prov.get("type");
                entry.help = (String) prov.get("help");
                entry.usernameLabel = (String) prov.get("usernameLabel");
                entry.tncLabel = (String) prov.get("tncLabel");
                entry.tncUrl = (String) prov.get("tncUrl");
                // Missing keys leave the field defaults (0, 0, false). Present values must be
                // Integer or Boolean, or the cast throws ClassCastException.
                if (prov.get("authType") != null) {
                    entry.authType = (Integer) prov.get("authType");
                }
                if (prov.get("provId") != null) {
                    entry.provId = (Integer) prov.get("provId");
                }
                if (prov.get("hasCredential") != null) {
                    entry.hasCredential = (Boolean) prov.get("hasCredential");
                }
                providers.add(entry);
            }
        }
        return providers;
    }

    /**
     * Bring up the progress dialog.
     */
    private void showProgress() {
        // Only one dialog exists at a time, so a call while one is showing does nothing. The
        // dialog is cancelable, and cancelling it flags the running query as interrupted.
        if (mProgress == null) {
            mProgress = SimpleProgressDialog.show(this, null, null, true, true,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mProgress = null;
                    queryInterrupted = true;
                }
            });
        }
    }

    /**
     * Hide the progress icon.
     */
    private void hideProgress() {
        // Posts to the UI thread so this can be called from the worker thread as well as from
        // onPause.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null) {
                    try {
                        mProgress.dismiss();
                    } catch (IllegalArgumentException e) {
                        // Catch the error in case the dialog is not currently bound to a window
                    } finally {
                        // Cleared even when dismiss throws, so the next showProgress creates a
                        // fresh dialog.
                        mProgress = null;
                    }
                }
            }
        });
    }

    /**
     * Class to hold data from each provider in the arraylist
     *
     */
    public static class ProviderEntry {

        String name;

        String description;

        String type;

        String help;

        String usernameLabel;

        String tncLabel;

        String tncUrl;

        int authType;

        int provId;

        boolean hasCredential;

        /**
         * simple_list_item_1 rows are rendered from this text.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
