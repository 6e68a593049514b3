/*
 * Shows evaluation status rows and a scan list, and keeps them current from broadcasts while the
 * fragment is resumed. onCreateView creates the two models lazily and inflates the layout.
 * onResume rebuilds the adapters, looks up the list and the "Not Scanning" label, asks both models
 * to refresh with this fragment as their Modelable, redraws, and registers a receiver for three
 * actions; onPause unregisters it. Receiver handlers forward to the models, and update(hint), the
 * Modelable callback, posts redraw work onto the activity's UI thread. The options menu offers log
 * upload and settings.
 */
package com.ixvirio.curator.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvirio.curator.AsyncTasks.UploadAsyncTask;
import com.ixvirio.curator.EvalModel;
import com.ixvirio.curator.EvalScanlistAdapter;
import com.ixvirio.curator.EvalScanlistModel;
import com.ixvirio.curator.EvalStatusAdapter;
import com.ixvirio.curator.EvalStatusModel;
import com.ixvirio.curator.Modelable;
import com.ixvirio.curator.R;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

public class EvalStatusFragment extends Fragment implements Modelable
{
    private final static String TAG = "EvalStatusFragment";
    transient EvalStatusAdapter mStatusAdapter = null;
    transient EvalScanlistAdapter mScanlistAdapter = null;
    transient ListView mScanListView = null;
    transient TextView mDisabled = null;
    
    /**
     * Created on first use by getStatusModel and then reused, so the same model serves every view
     * and adapter rebuilt in onCreateView and onResume.
     */
    private EvalStatusModel mStatusModel = null;
    private EvalScanlistModel mScanlistModel = null;
    
    /**
     * Row views that updateStatusLines fills from status adapter positions 0, 1 and 2.
     */
    private View mGeneralStatus = null;
    private View mMobileStatus = null;
    private View mWifiStatus = null;
    
    /**
     * Menu ids matched in onOptionsItemSelected; order values in setupOptionsMenu put upload
     * before settings.
     */
    private static final int MENU_ID_SETTINGS = 1;
    private static final int MENU_ID_UPLOAD = 2;
    
    public static EvalStatusFragment newInstance() {
        return new EvalStatusFragment();
    }
    
    /**
     * Lazy creation: the first call builds the model and every later call returns that same
     * instance for the fragment's lifetime.
     */
    private EvalStatusModel getStatusModel() {
        if (null == mStatusModel) {
            mStatusModel = new EvalStatusModel();
        }
        
        return mStatusModel;
    }
    
    /**
     * Same lazy pattern, but the first call needs an attached activity for the application
     * context; onCreateView makes that first call.
     */
    private EvalScanlistModel getScanlistModel() {
        if (null == mScanlistModel) {
            mScanlistModel = new EvalScanlistModel(getActivity().getApplicationContext());
        }

        return mScanlistModel;
    }
    
    /**
     * The "eval-scanning-started" extra defaults to false when absent, so a broadcast without it
     * shows "Not Scanning". Exceptions are logged, not rethrown, so a bad intent cannot escape
     * onReceive.
     */
    private void processScanlistActivated(Context context, Intent myIntent) {
        try {
            boolean scanningEnabled = myIntent.getBooleanExtra("eval-scanning-started", false);
            
            hotspotLog(TAG, Log.INFO, "Received a scanlist change notification");
            
            setScanning(scanningEnabled);
            getScanlistModel().scanlistChanged(EvalStatusFragment.this);
        } catch (Exception ex) {
            hotspotLogStackTrace(TAG, ex);
        }
}
    
    /**
     * Refreshes only the scan list model and leaves the scanning label unchanged.
     */
    private void processScanlistUpdate(Context context, Intent myIntent) {
        try {
            hotspotLog(TAG, Log.INFO, "Received a scanlist change notification");
            getScanlistModel().scanlistChanged(EvalStatusFragment.this);
        } catch (Exception ex) {
            hotspotLogStackTrace(TAG, ex);
        }
    }

    /**
     * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; the outer
     * catch alone would let it escape onReceive.
     */
    private void processEvalContent(Context context, Intent myIntent) {
        try {
        	myIntent.getIntExtra("eval-msg-type", -1);
        	try {
        		hotspotLog(TAG, Log.INFO, "Sending state change to EvalStatusModel: " + (context == null ? "Null context": "valid context"));
            	mStatusModel.statusChanged(context, EvalStatusFragment.this);
        	} catch (NoClassDefFoundError ex) {
        		hotspotLog(TAG, Log.INFO, "EvalStatusModel unavailable - not sent to EvalStatusModel");
        	}
        } catch (Exception ex) {
            hotspotLogStackTrace(TAG, ex);
        }
    }
    
    /**
     * Both models must exist before the adapters below, which take them as arguments; the scan
     * list adapter reads the field directly because getScanlistModel has just filled it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context ctx = getActivity();
        
        getScanlistModel(); // Create our data model
        getStatusModel();   // Create our data model

        // View
        View v = inflater.inflate(R.layout.offloader_eval_status_screen, parent, false);

        // Adapter
        mStatusAdapter = new EvalStatusAdapter(getStatusModel());
        mScanlistAdapter = new EvalScanlistAdapter(ctx, mScanlistModel);

     // Scanlist
        mScanListView = (ListView) v.findViewById(R.id.eval_scan_list);
        mScanListView.setAdapter(mScanlistAdapter);

        // Views
        mGeneralStatus = v.findViewById(R.id.eval_general_status);
        mMobileStatus = v.findViewById(R.id.eval_mobile_status);
        mWifiStatus = v.findViewById(R.id.eval_wifi_status);
        
            
        return v;
    }
    	
    /**
	 * Enables the options menu for this fragment.
	 * @see android.support.v4.app.Fragment
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    // setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
	    // onOptionsItemSelected here.
	    hotspotLog(TAG, Log.INFO, "onCreated called with" + (savedInstanceState == null ? "NULL" : "BUNDLE") );
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	}
    
	/**
	 * An empty string clears the label while scanning. mDisabled is assigned in onResume, and any
	 * exception here is logged rather than thrown.
	 */
	public void setScanning(boolean scanning) {
	    try {
	        mDisabled.setText(scanning ? "" :"Not Scanning");
	    } catch (Exception ex) {
            hotspotLogStackTrace(TAG, ex);
        }
	    }
	
	/**
	 * @see android.support.v4.app.Fragment
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState) {
    		super.onActivityCreated(savedInstanceState);
            hotspotLog(TAG, Log.INFO, "onActivityCreated called with" + (savedInstanceState == null ? "NULL" : "BUNDLE") );
	}
	    
	/**
	 * We need to retrieve our data.
	 * @see android.support.v4.app.Fragment
	 */
	@Override
	public void onResume() {
	    super.onResume();
        hotspotLog(TAG, Log.INFO, "onResume started");

        
	    // The isAdded, isDetached and isHidden checks below only log state; they do not change the
	    // flow.
	    Activity mActivity = getActivity();
        
	    
	    if(isAdded())
	    {
	    	hotspotLog(TAG, Log.INFO, "is added");
	    }
	    if(isDetached())
	    {
	    	hotspotLog(TAG, Log.INFO, "is detached");
	    }
	    
	    if(isHidden())
	    {
	    	hotspotLog(TAG, Log.INFO, "is hidden");
	    }
	    
	    try
	    {
	    	View view = getView();
	        
	        // Adapters
	        mScanlistAdapter = new EvalScanlistAdapter(mActivity.getApplicationContext(), getScanlistModel());
	        mScanListView = (ListView)view.findViewById(R.id.eval_scan_list);
	        mScanListView.setAdapter(mScanlistAdapter);
	
	        mStatusAdapter = new EvalStatusAdapter(getStatusModel());
	        mDisabled = (TextView)view.findViewById(R.id.eval_scanlist_disabled_label);
	            
	        // Update the display
	        getScanlistModel().scanlistChanged(EvalStatusFragment.this);
	        getStatusModel().statusChanged(mActivity, EvalStatusFragment.this);
	        updateScanlistLines();
	        updateStatusLines();
	    }
	    catch(Exception ex)
	    {
	    	hotspotLogStackTrace(TAG, ex);
	    }
        
        // Update all UI elements
        update(EvalModel.EVAL_SCANLIST);
        update(EvalModel.EVAL_STATUS);
        hotspotLog(TAG, Log.INFO, "onResume of EvalStatusFragment: " + this.toString());
        

        // Registered here and unregistered in onPause, so broadcasts reach the fragment only while
        // it is resumed and each register has a matching unregister.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalUpdate");
        intentFilter.addAction("com.ixvirio.curator.Action.SCANLIST_UPDATED");
        intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalScanning");

        getActivity().registerReceiver(mReceiver, intentFilter);
        hotspotLog(TAG, Log.INFO, "onResume of EvalStatusFragment receiver registered ");
	}
	
    @Override
    public void onPause() {
        super.onPause();
        hotspotLog(TAG, Log.INFO, "onPause of EvalStatusFragment: " + this.toString());
        
        if (null != mReceiver) {
            getActivity().unregisterReceiver(mReceiver);
            hotspotLog(TAG, Log.INFO, "onPause of EvalStatusFragment receiver unregistered ");
        }
	}

	/**
	 * @see android.support.v4.app.Fragment
	 */
    @Override
	public void onStop() {
		super.onStop();
        hotspotLog(TAG, Log.INFO, "onStop of EvalStatusFragment: " + this);
	}
    
	
    // Building our menu options
    protected final void setupOptionsMenu(Menu menu) {
    	{
    		// Clearing first means the menu ends up holding exactly upload (order 1) and settings
    		// (order 2), whatever items it had before.
    		menu.clear();
    		     		
    		menu.add(0, MENU_ID_UPLOAD, 1, getResources().getString(R.string.upload_logs)).setIcon(R.drawable.timepicker_up_pressed);
    		menu.add(0, MENU_ID_SETTINGS, 2, R.string.menu_settings).setIcon(R.drawable.settings);
    		
    	}
    }
    
    /**
     * Build our menu
     * @see android.support.v4.app.Fragment
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Call the super
        super.onCreateOptionsMenu(menu, inflater);
        
        // Set the action bar title
        Activity act = getActivity();
        // The title is set only while an activity is attached.
        if (null != act) {
            act.setTitle(getResources().getString(R.string.eval_status_fragment_title));
        }

         // The settings item is removed before setupOptionsMenu adds it again, so it appears once.
         if (null != menu)  {
            menu.removeItem(MENU_ID_SETTINGS);
        }

        // Setup options
        setupOptionsMenu(menu);
    }
    
    /**
     * Menu option selected
     * @see android.support.v4.app.Fragment
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Call the super
        super.onOptionsItemSelected(item);
        
        // Setup a return value
        boolean processed = true;
        
        // Process the item
        switch (item.getItemId()) {
            case MENU_ID_SETTINGS: {
                // User wants settings
                
                Intent myIntent = new Intent();

                // The settings activity is named by a string resource and launched by class name
                // within this package.
                myIntent.setClassName(getActivity().getPackageName(), getString(R.string.settings_activity_class));

                startActivity(myIntent);
            }

            break;

            // Starts an UploadAsyncTask with this fragment and the name of the eval mode log file.
            case MENU_ID_UPLOAD:
                // User wants to upload the eval mode logs
                new UploadAsyncTask(this).execute("ds_eval_mode.txt");

                break;
                
            // Returning false for unknown ids lets other menu handlers process the item.
            default:
                // Unknown case
                // Hence, we have not handled this case.
                processed = false;
        }
        
        // Return indicating that we processed the event
        return processed;
    }
	
	// Catches changes to any of our models
	@Override
	public final void update(final int hint) {
	    // The hint is tested as a bit mask: a hint holding all bits of EVAL_STATUS redraws the
	    // status rows, one holding EVAL_SCANLIST's bits refreshes the list, and a hint matching
	    // neither redraws nothing. With no activity attached, only an error is logged.
	    try {
	        Activity act = getActivity();

            if (null != act) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hotspotLog(TAG, Log.INFO, "update with hint " + (hint == EvalModel.EVAL_STATUS ? "EVAL_STATUS" : "UNKNOWN") + (hint == EvalModel.EVAL_SCANLIST ? "EVAL_SCANLIST" : "UNKNOWN"));
                            
                            // Status lines
                            if ((hint & EvalModel.EVAL_STATUS) == EvalModel.EVAL_STATUS) {
                                updateStatusLines();
                            }
                            
                            // Scanlist
                            if ((hint & EvalModel.EVAL_SCANLIST) == EvalModel.EVAL_SCANLIST) {
                                updateScanlistLines();
                                
                            }
                        } catch (Throwable th) {
                            // Throwable is caught so an Error raised while redrawing is logged
                            // instead of reaching the UI thread's looper.
                            hotspotLogStackTrace(TAG, th);
                        }
                    }
                });
            } else {
                hotspotLog(TAG, Log.ERROR, "Activity gone awol in update");
            }
	    } catch (Exception ex) {
            hotspotLogStackTrace(TAG, ex);
        } 
    }

    /**
     * Posted through runOnUiThread so it can be called from any thread. From update's runnable,
     * which already runs on the UI thread, runOnUiThread executes immediately.
     */
    private void updateStatusLines() {
        final Activity act = getActivity();
        if (null != act) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // General information
                    mStatusAdapter.updateView(act, 0, mGeneralStatus);

                    // Mobile information
                    mStatusAdapter.updateView(act, 1, mMobileStatus);

                    // WiFi status
                    mStatusAdapter.updateView(act, 2, mWifiStatus);
                }
            });
        }
    }
    
    private void updateScanlistLines() {
        final Activity act = getActivity();
        if (null != act) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tells the list view to re-read the adapter after the scan list model has
                    // changed.
                    mScanlistAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Dispatches on the action string. An EvalUpdate refreshes both the status model and the scan
     * list, SCANLIST_UPDATED refreshes only the list, and EvalScanning also updates the "Not
     * Scanning" label.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent myIntent) {
            switch (myIntent.getAction()) {
                case "com.ixvirio.hotspot.EvalModeManager.EvalUpdate": 
                	hotspotLog(TAG, Log.INFO, "received a eval update");
                	processEvalContent(context, myIntent);
                	processScanlistUpdate(context, myIntent);
                	break;
                case "com.ixvirio.curator.Action.SCANLIST_UPDATED": 
                	hotspotLog(TAG, Log.INFO, "received a scanlist update");
                	processScanlistUpdate(context, myIntent);
                	break;
                  case "com.ixvirio.hotspot.EvalModeManager.EvalScanning":
                	  hotspotLog(TAG, Log.INFO, "Received a request for a Scanlist TASK STARTING OR STOPPING");
                	  processScanlistActivated(context, myIntent);
              
            }
        }
    };
 
    
    
}
