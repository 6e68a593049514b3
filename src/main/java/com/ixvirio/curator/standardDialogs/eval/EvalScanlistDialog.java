/*
 * An activity whose only job is to show one alert describing a single network from the eval scan
 * list. showDialog starts it in a fresh task with the SSID as an extra. onCreate reads that SSID,
 * falling back to "Unknown AP", and shows the alert, whose message comes from the matching
 * EvalScanlistModel row. The OK button, onPause and onUserLeaveHint all go through finishUp. The
 * static thisActivity and mAlert let hideDialog close the current dialog from outside; onDestroy
 * clears them only when they still belong to the instance being destroyed.
 */
package com.ixvirio.curator.standardDialogs.eval;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvirio.curator.EvalScanlistData;
import com.ixvirio.curator.EvalScanlistModel;
import com.ixvirio.curator.Modelable;
import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.Hotspot;

public class EvalScanlistDialog
extends Activity
{
    private static final String TAG   = "EvalScanlistDialog";
    private String mCurrentSSID = null;
    private boolean mBlackListed;

    /**
     * Static, so every instance shares it: each showBHMessage call replaces it, and hideDialog and
     * finishUp dismiss whichever alert was shown last.
     */
    private static AlertDialog mAlert = null;

    /**
     * Points at the instance that most recently ran onCreate; hideDialog uses it to close the
     * dialog without holding a reference of its own.
     */
    public static Activity thisActivity = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mCurrentSSID = getIntent().getStringExtra("ssid");
        // Both branches show the dialog; a missing extra only changes the title to the placeholder
        // name, whose message then stays empty unless a scan row carries that exact SSID.
        if(mCurrentSSID != null) {
            Hotspot.hotspotLog(TAG, "onCreate - mCurrentSSID = "+mCurrentSSID);

            showBHMessage();
            thisActivity = this;
        }
        else {
            Hotspot.hotspotLog(TAG, "WARNING: no SSID passed to Eval scanlist dialogue ");
            mCurrentSSID = "Unknown AP";

            showBHMessage();
            thisActivity = this;
        }

    }


    private String getCurrentSSID()
    {
        String nwname = "";
        Object wmObject = this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wmObject != null) {
            WifiManager wifiManager = (WifiManager)wmObject;

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            nwname = wifiInfo.getSSID();


            Toast.makeText( this.getApplicationContext(), nwname, Toast.LENGTH_SHORT );
        }

        // Return current SSID.
        return (nwname);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // The isFinishing check stops a second finishUp once the OK button or hideDialog has
        // already started finishing, while leaving the screen for any other reason still closes
        // the dialog.
        if (!isFinishing())
            finishUp();
    }


    @Override
    public void onUserLeaveHint()
    {
        if (!isFinishing())
            finishUp();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A newer instance's onCreate overwrites thisActivity, so the statics are cleared only
        // when they still belong to this instance; otherwise destroying an old instance would
        // break hideDialog for the live one.
        if (thisActivity == this) {
            thisActivity = null;
            mAlert = null;
        }
    }


    private void
    showBHMessage() {
        // The eval scan list's row for this network gives its line, detail and access points.
        EvalScanlistModel model = new EvalScanlistModel(this);
        model.scanlistChanged(new Modelable() {
            public void update(int index) {
            }
        });
        // Stays empty when no row's SSID matches, so the alert shows only the title; if several
        // rows match, the last one overwrites the message.
        String message = "";
        for (int i = 0; i < model.size(); i++) {
            EvalScanlistData row = model.get(i);
            if (row.ssid.equals(mCurrentSSID)) {
                mBlackListed = row.blacklisted;
                // Lists the row's own BSSID first, then the map's keys in the map's iteration
                // order. For example, "A" with keys "B" and "C" gives "A, B, C".
                StringBuilder aps = new StringBuilder(row.bssid);
                for (String bssid : row.bssids.keySet())
                    aps.append(", ").append(bssid);
                // The format string gets four arguments: the row's line and detail, the joined
                // BSSIDs, and a blacklist status string chosen from the row's flag.
                message = getString(R.string.eval_scan_dialog_message, row.line, row.detail, aps,
                        getString(mBlackListed ? R.string.eval_scan_blacklisted : R.string.eval_scan_not_blacklisted));
            }
        }

        mAlert = new AlertDialog.Builder(this)
                .setTitle(mCurrentSSID)
                .setMessage(message)
                .setPositiveButton(R.string.ds_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishUp();
                    }
                })
                .create();
        mAlert.show();
    }


    private void finishUp()
    {
        // mAlert can already be null here if another instance's onDestroy cleared it.
        if (mAlert != null)
            mAlert.dismiss();
        finish();
    }


    public static void showDialog(Context context, String ssid) {

        Intent myIntent = new Intent(context, EvalScanlistDialog.class);
        // NEW_TASK lets a non-activity context such as a service start this activity. Together
        // with it, CLEAR_TASK empties any task the activity would join, and MULTIPLE_TASK allows a
        // separate task. EXCLUDE_FROM_RECENTS keeps the task out of the recents list.
        myIntent.addFlags
                (Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        myIntent.putExtra("ssid", ssid);

        context.startActivity(myIntent);

    }


    public static void hideDialog()
    {
        // The isFinishing guard makes repeated calls harmless. The activity is finished first,
        // then the shared alert is dismissed if one exists.
        if(thisActivity != null && !thisActivity.isFinishing())
        {
            thisActivity.finish();
            if(mAlert != null) {
                mAlert.dismiss();
                Hotspot.hotspotLog(TAG, "clearBlackHoleDialog: dismissing alert ");
            }
        }
    }


}



/* end of file */
