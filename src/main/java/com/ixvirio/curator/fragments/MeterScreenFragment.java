/*
 * Extends a data usage details screen with its own options menu: a period item on API 14 and up,
 * items inflated from the main menu resource, and handling for period and settings choices. Any
 * other item goes to the superclass.
 */
package com.ixvirio.curator.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixvirio.curator.R;
import com.ixvirio.meter.controller.Period;
import com.ixvirio.meter.ui.fragments.DataUsageDetailsFragment;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

public class MeterScreenFragment extends DataUsageDetailsFragment {
    private final static String TAG = "MeterScreenFragment";
    
    // Menu items
    private static final int MENU_ID_SETTINGS = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        hotspotLog(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
                
		// Set the title
        getActivity().setTitle(getResources().getString(R.string.meter_title));
        
        // Clearing after the superclass call removes whatever it added, so only the items added
        // below remain.
        if (null != menu) {
            menu.clear();
            
            if (Build.VERSION.SDK_INT >= 14) {

            	// The drawable id doubles as the item id, which onOptionsItemSelected matches to
            	// open the period chooser.
            	periodMenu = menu.add(0, R.drawable.ic_calendar, 0, getResources().getString(R.string.period));
            	periodMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            inflater.inflate(R.menu.main, menu);
            
  		    
  		    hotspotLog(TAG, "Options menu inflated");
        }
        // getLastSelectedPeriod is used as an index into Period.values() to restore the saved
        // choice.
        changeSelectedPeriod(Period.values()[getLastSelectedPeriod()]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        hotspotLog(TAG, "onOptionsItemSelected: item = " + item.toString()); 
        
        boolean processed = true; 
        switch (item.getItemId()) {
            
            // The calendar item and the inflated time frame item both open the same period dialog.
            case R.drawable.ic_calendar:
            case R.id.menu_time_frame: {
                hotspotLog(TAG, "Calendar button/Time frame option"); 
                showChoosePeriodDialog(); 
                break;
            }             
            case R.id.menu_settings: { 
                hotspotLog(TAG, "Settings"); 
                Intent settingsIntent = new Intent(); 
                settingsIntent.setClassName(getActivity().getPackageName(), getString(R.string.settings_activity_class)); 
                // The settings activity is started by class name from a string resource, in a new
                // task.
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                startActivity(settingsIntent);    
                hotspotLog(TAG, "Started settings activity"); 
                break;
            }             
            // Unknown ids are passed to the superclass, and its result is returned.
            default: { 
                hotspotLog(TAG, "Unknown option from menu"); 
                processed = super.onOptionsItemSelected(item);
            } 
        } 
        return processed;
    }

}
