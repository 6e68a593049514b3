/*
 * Shows a static information screen with a settings-only options menu. The layout is chosen by
 * platform version. After the activity is created, a one-time layout listener shrinks the main
 * text according to how much of its grandparent's height it fills, then removes itself. On
 * versions before Honeycomb, a resource flag can also put the app icon at the left of the title
 * bar.
 */
package com.ixvirio.curator.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.curator.R;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

public class StaticScreenFragment extends Fragment {
    public static final String TAG = "StaticScreenFragment";
    
    // Menu items
    private static final int MENU_ID_SETTINGS = 1;
    
    public static StaticScreenFragment newInstance() {
        return new StaticScreenFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // API levels above GINGERBREAD get the newer layout; GINGERBREAD and older get the old
        // one.
        int res = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ?
                R.layout.offloader_static_screen : R.layout.old_offloader_static_screen;
        
        return inflater.inflate(res, parent, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    /**
     * removeGlobalOnLayoutListener is the pre-API-16 name; API 16 added
     * removeOnGlobalLayoutListener, and the lint suppression covers referencing it.
     */
    @SuppressLint("NewApi") 
    public static void removeOnGlobalLayoutListener(View v, OnGlobalLayoutListener listener){
         if (Build.VERSION.SDK_INT < 16) {
             v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
         } else {
             v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
       }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both window steps run only when the resource flag is true and the API level is below
        // Honeycomb.
        if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }

        if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon);
        }

        
        final TextView tv = (TextView)getView().findViewById(R.id.offloader_static_screen_text);
       
        // The work is done in a layout listener because view heights are known only after layout.
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View v = getView();

                // If the view is gone, the method returns without removing itself, so it runs
                // again on the next layout pass.
                if (v == null) {
                    hotspotLog(TAG, Log.WARN, "view is null, bailing out.");
                }
                else {
                    TextView tv = (TextView)v.findViewById(R.id.offloader_static_screen_text);
        
                    ImageView view =  (ImageView)v.findViewById(R.id.offloader_image_view);
        
                    View pv = (View)tv.getParent();
        
                    View ppv = (View)pv.getParent();
        
                    // Sizes are in sp and checked in order, each one overwriting the last. For
                    // example, 600 / 800 = 0.75 passes 0.5 and 0.7, giving 12sp; 0.96 gives 10sp
                    // and black text.
                    float radical = 16;
                    // This is float division. A zero grandparent height gives Infinity for a
                    // non-zero text height, which passes every threshold, or NaN for a zero text
                    // height, which passes none and keeps 16sp.
                    float ratio = tv.getHeight()/(float)ppv.getHeight();
                     
                    if (ratio > 0.5) {
                        radical = 14;
                        hotspotLog(TAG,"Reducing to " + radical + "sp ratio is " + ratio + ", bottom is " + tv.getBottom());
                    }
                    if (ratio > 0.7) {
                        hotspotLog(TAG,"Reducing to " + radical + "sp ratio is " + ratio + ", bottom is " + tv.getBottom());
                        radical = 12;
                    }
                    if (ratio > 0.9) {
                        hotspotLog(TAG,"Reducing to " + radical + "sp ratio is " + ratio + ", bottom is " + tv.getBottom());
                        radical = 10;
                    }
                    if (ratio > 0.95) {
                          tv.setTextColor(Color.BLACK);
                    }
                    tv.setTextSize( radical);
                    //    Remove listener.
                    removeOnGlobalLayoutListener(tv,this);
                    hotspotLog(TAG, "Screen text now resized");
                }
            }
        });
    }
    
    // Building our menu options
    protected void setupOptionsMenu(Menu menu) {
        // Clearing first means settings is the only item this fragment adds.
        menu.clear();
        
        menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_settings).setIcon(R.drawable.settings);
        
        
    }
    
    /**
     * Build our menu
     * @see android.support.v4.app.Fragment
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        hotspotLog(TAG, "onCreateOptionsMenu");

        // Call the super
        super.onCreateOptionsMenu(menu, inflater);
        
        // Set the action bar title
        getActivity().setTitle(getResources().getString(R.string.app_name));

        // Remove any existing settings item before the options are set up
        if (null != menu) {
            // The settings item is removed before setupOptionsMenu adds it again, so it appears
            // once.
            menu.removeItem(MENU_ID_SETTINGS);
        }

        // Set the options
        setupOptionsMenu(menu);
    }
 
    /**
     * Menu option selected
     * @see android.support.v4.app.Fragment
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hotspotLog(TAG, "onOptionsItemSelected: item = " + item.toString());

        // Setup a return value
        boolean processed = true;
        
        // Process the item
        switch (item.getItemId()) {

         // The settings activity is started by class name from a string resource, in a new task.
         case MENU_ID_SETTINGS: {
                // Settings

                Intent myIntent = new Intent();

                myIntent.setClassName(getActivity().getPackageName(), getString(R.string.settings_activity_class));

                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(myIntent);

                hotspotLog(TAG, "Started settings activity");
            }
            
            break;
            
            // Unknown ids are passed to the superclass, and its result is returned.
            default: {
                hotspotLog(TAG, "Unknown options choice");
                processed = super.onOptionsItemSelected(item);
            }
        }
        
        // Return indicating that we processed the event
        return processed;
    }

}
