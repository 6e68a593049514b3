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

import com.ixvirio.curator.AsyncTasks.UploadAsyncTask;
import com.ixvirio.curator.EvalHistoryAdapter;
import com.ixvirio.curator.EvalHistoryModel;
import com.ixvirio.curator.EvalModel;
import com.ixvirio.curator.Modelable;
import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * Shows the eval history list, refreshes it on eval broadcasts, and serves as the Modelable
 * callback for the history model.
 */
public class EvalActivityFragment extends Fragment  implements Modelable {
	private transient Activity      mActivity = null;        /** A reference to 'our' parent activity.          */
	transient ListView mHistoryView = null;                  /** History list view                              */
	private transient EvalHistoryAdapter mHistoryAdapter= null;      /** History adapter                 */
	private final static String TAG = "EvalActivityFragment";
	private static final int MENU_ID_SETTINGS = Menu.FIRST;
	/**
	 * Menu.FIRST plus an offset keeps the two item ids distinct.
	 */
	private static final int MENU_ID_UPLOAD = Menu.FIRST+1;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment EvalActivityFragment.
     */
    public static EvalActivityFragment newInstance() {
    	EvalActivityFragment fragment = new EvalActivityFragment();
        return fragment;
    }

    public EvalActivityFragment() {
        // Required empty public constructor
    }

    /**
     * The model calls update() on this fragment.
     */
    private Modelable getModel() { return this; }

    /**
     * Notify the eval history model of a status change.
     * @param context the context
     * @param intent the intent
     */
    private void processEvalContent(Context context, Intent intent)
    {
        try {
            intent.getIntExtra("eval-msg-type", -1);

            try {
                       Hotspot.hotspotLog(TAG, Log.INFO, "Sending state change to EvalHistoryStatusModel"
                            + ((context == null) ? "Null context" : "valid context") );
                EvalHistoryModel model = EvalHistoryModel.getInstance(context);
                model.statusChanged(context, getModel());
            } catch (NoClassDefFoundError e) {
                Hotspot.hotspotLog(TAG, Log.INFO, "EvalHistoryModel unavailable");
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

  /** Broadcast receiver for all status changes */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
    	// The action is compared case-insensitively. Of the three registered actions, only
    	// EvalUpdate triggers processing.
    	if (intent.getAction().equalsIgnoreCase("com.ixvirio.hotspot.EvalModeManager.EvalUpdate")) {
            Hotspot.hotspotLog(TAG, Log.INFO, "received a eval update");
    		processEvalContent(context, intent);
    	}
    }
  };

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);


  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get reference to our parent activity for future use
        Activity act = getActivity();

        // Initialize the eval history
        EvalHistoryModel.init(act);

        // create our view by inflating using the basic layout
        View v = inflater.inflate(R.layout.offloader_eval_activity_screen,
                container, false);

        // create the history adapter
        this.mHistoryAdapter = new EvalHistoryAdapter(act);

        // configure the list to display the adapter we created above.
        this.mHistoryView        = (ListView) v.findViewById(R.id.eval_history_list);
        mHistoryView.setAdapter(this.mHistoryAdapter);
        // The adapter is also the scroll listener.
        mHistoryView.setOnScrollListener(this.mHistoryAdapter);

        // finally return the view we created now we have it all finished
        return v;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Hotspot.hotspotLog(TAG, Log.INFO,"On create eval activity fragment ");
		super.onCreate(savedInstanceState);

		Context ctx = getActivity();
		EvalHistoryModel.init(ctx);

        // enable menu for this fragment. if this is not set, onCreateOptionMenu is not invoked.
        setHasOptionsMenu(true);
	}

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // get reference to our parent activity for future use
    mActivity = getActivity();

    Context ctx = getActivity();
    EvalHistoryModel.init(ctx);
  }

    protected final void setupOptionsMenu(Menu menu) {
        // Clearing leaves only these two items. The order values 1 and 2 put settings before
        // upload.
        menu.clear();

        // the upload menu item
        MenuItem uploadMenuItem =
            menu.add(Menu.NONE, MENU_ID_UPLOAD, 2, getResources().getString(R.string.upload_logs));
        uploadMenuItem.setIcon(R.drawable.timepicker_up_pressed);

        // the settings menu item
        MenuItem settingsMenuItem = menu.add(Menu.NONE, MENU_ID_SETTINGS, 1, R.string.menu_settings);
        settingsMenuItem.setIcon(R.drawable.settings);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // set title
        getActivity().setTitle(getResources().getString(R.string.eval_activity_fragment_title));

        if(menu != null) {
            menu.removeItem(MENU_ID_UPLOAD);
            menu.removeItem(MENU_ID_SETTINGS);
        }
        setupOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if (id == MENU_ID_SETTINGS) {
            // handle "settings"
            Intent myIntent = new Intent();
            // The settings activity class name comes from a string resource and is resolved inside
            // this package.
            myIntent.setClassName(this.getActivity().getPackageName(), this.getString(R.string.settings_activity_class));
            this.startActivity(myIntent);
        } else if (id == MENU_ID_UPLOAD) {
            // handle "Upload logs"
            UploadAsyncTask uploadAsyncTask = new UploadAsyncTask(this);
            // The argument is not read by the task, which uses its own file names.
            uploadAsyncTask.execute("ds_eval_mode.txt");
        }

        return true;
    }

  @Override
  public void onResume() {
	super.onResume();

	mActivity = getActivity();
    // Clears the history, reinitialises it and then refreshes the list, so every resume starts
    // from fresh content.
    EvalHistoryModel.getInstance().clear();

    // Initialize the eval history
    EvalHistoryModel.init(getActivity().getApplicationContext());
    update(EvalModel.EVAL_HISTORY);
    Hotspot.hotspotLog(TAG, Log.INFO, "onResume of EvalActivityFragment" + this.toString() );
    
	// register for all the intents
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalUpdate");
	intentFilter.addAction("com.ixvirio.curator.Action.SCANLIST_UPDATED");
	intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalScanning");
	// Registered here and unregistered in onPause, so both calls must stay paired. Unregistering a
	// receiver that is not registered throws IllegalArgumentException.
	getActivity().registerReceiver(mReceiver, intentFilter);
    Hotspot.hotspotLog(TAG, Log.INFO,"onResume of EvalActivityFragment receiver registered ");
	
  }

  public void onPause() {
    super.onPause();
    
    EvalHistoryModel.getInstance().clear();
    
    // clear out our reference to the activity
    mActivity = null;
    // getActivity still returns the attached activity during onPause, even though mActivity is
    // already null.
    getActivity().unregisterReceiver(mReceiver);
    Hotspot.hotspotLog(TAG, Log.INFO,"onPause of EvalActivityFragment" + this.toString());
  }

  /**
   * Our callback from the 'model'.
   *
   * This method is invoked by a 'model' class thread and therefore
   * we must be sure that we are on the UI thread before we refresh.
   *
   * Note that we must defend ourselves against a situation where
   * the activity becomes null between the time that this method
   * is called and the time when the run method gains control.
   *
   * @see com.ixvirio.curator.Modelable#update(int)
   */
  public void update(final int hint) {
    // Falls back to the last stored activity when the fragment is detached.
    Activity act = getActivity();
    if (act == null) {
    	   act = mActivity;
     }
      if (act != null) {
    act.runOnUiThread(new Runnable() {
      public void run() {
        try {
            Hotspot.hotspotLog(TAG, Log.INFO,"update with hint " + ((hint==EvalModel.EVAL_HISTORY)? "EVAL_HISTORY" : "UNKNOWN"));
            // The hint is tested as a bit mask, but the log text only names EVAL_HISTORY on exact
            // equality.
            if((hint & EvalModel.EVAL_HISTORY) == EvalModel.EVAL_HISTORY) {
            	updateHistoryLines();
            }
        }
        catch(Throwable t) {
          Hotspot.hotspotLogStackTrace(TAG, t);
        }
      }
    });
      } else {
    	  Hotspot.hotspotLog(TAG, Log.ERROR, "Activity gone awol in update");
      }
  }
  
  private void updateHistoryLines() {
	  try {
		  Activity act = getActivity();
		  if (act != null) {
			  // Posts the refresh to the UI thread. If the fragment is detached, the refresh is
			  // skipped without a log.
			  act.runOnUiThread(new Runnable() {
				  public void run() {
		 			  mHistoryAdapter.notifyDataSetChanged();
				  }
			  });
		  }
	  } catch (Exception e) {
		  Hotspot.hotspotLog(TAG, "Exception in updateHistoryLines: " + e.toString());
	  }
	  
  }
  
}
