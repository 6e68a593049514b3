package com.ixvirio.curator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotRadioControl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The StartActivity is launched by the default activity intent
 *
 * It will launch the correct start activity.
 *
 */
public class StartActivity extends Activity {

    private static final String TAG = "StartActivity";

    private static final String START_ACTIVITY_BUNDLE = "start-activity-bundle";

    private static final String FIRST_RUN = "first-run";

    /** Splash screen delay timer */
    private Timer mSplashTimer;

    /**
     * Send the EULA screen state intent to the service.
     */
    private void startService() {
        // This no-argument overload sends the displayed=true EULA state. The one-argument
        // startService it calls is the Context method.
        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        i.setPackage(getPackageName());
        i.putExtra("displayed", true);
        startService(i);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    public void onResume() {
        super.onResume();

        // onResume runs on every return to this activity, so the splash layout and timer are set
        // up again each time.
        if (getResources().getBoolean(R.bool.have_application_splash_screen)) {
            // Present a splash screen and set a timer to bring up the EULA or the signup activity
            // Disable the splash screen by setting this in the resource file.
            setContentView(R.layout.splash);
            if (mSplashTimer != null) {
                mSplashTimer.cancel();
            }
            mSplashTimer = new Timer("Splash Timer");
            // A TimerTask runs on the timer's own thread, so it hands
            // postApplicationSplashScreen to the UI thread.
            mSplashTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(StartActivity.this::postApplicationSplashScreen);
                }
            },
            getResources().getInteger(R.integer.application_splash_screen_timeout));

        } else {
            // Bring up the EULA or to the signup activity
            postApplicationSplashScreen();
        }
    }

    /**
     * Called after the application splash screen delay timer fires.
     */
    private void postApplicationSplashScreen() {
        // Initialize logging
        Hotspot.initLogging(this);

        if (!HotspotRadioControl.isCarrierAllowed(this)) {
            // This is an invalid carrier so show invalid carrier splash
            // page and exit
            Hotspot.hotspotLog(TAG, "Displaying Invalid Carrier Splash screen");
            // Reuses the launch intent with its class swapped, keeping its action and extras.
            Intent myIntent = getIntent();
            myIntent.setClassName(
                    getPackageName(),
                    getResources().getString(R.string.invalid_carrier_splash_screen_activity_class));
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            startActivity(myIntent);
            finish();

        } else if (!getGlobalTCAccepted()) {
            showIntroSequence();

        } else {
            startPrimaryActivity();
        }
    }

    /**
     * Start the primary activity.
     */
    private void startPrimaryActivity() {
        String iClassName = getResources().getString(R.string.signup_primary_activity_class);

        Hotspot.hotspotLog(TAG, "Starting primary activity");

        // An empty class-name resource means there is no signup application, and the user is told
        // so instead.
        if (iClassName.length() != 0) {
            Intent myIntent = new Intent();
            // we don't want old activities.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.setClassName(getPackageName(), iClassName);
            startActivity(myIntent);
            finish();

        } else {

            // There is no signup application, alert the user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ds_app_icon);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.headless_dialog_msg));
            builder.setPositiveButton(getResources().getString(R.string.ds_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            // The not-displayed EULA state is sent only once, because the flag is persisted right
            // after.
            if (isFirstRun()) {
                // Send the HotspotService an intent with the EULA screen state
                Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
                i.setPackage(getPackageName());
                i.putExtra("displayed", false);
                i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startService(i);

                // Indicate that this is no longer the first run
                setFirstRun(false);
            }
        }
    }

    private void showIntroSequence() {
        Intent myIntent = new Intent();
        myIntent.setClassName(getPackageName(), getResources().getString(R.string.intro_sequence_activity_class));
        // Request code 1. onActivityResult does not check it, so any result is treated as coming
        // from the intro sequence.
        startActivityForResult(myIntent, 1);
    }

    private boolean getGlobalTCAccepted() {
        // True when the resource says no terms are required, or when the service's stored value is
        // exactly 1. A missing value reads as 0.
        return (!getResources().getBoolean(R.bool.ds_global_tc_required))
                || (getSharedPreferences("hotspotservice", 0).getInt("global-tc-accepted", 0) == 1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (resultCode == Activity.RESULT_OK) {

            // A missing accepted extra counts as declined and ends the activity.
            boolean accepted = resultData.getBooleanExtra("accepted", false);

            if (accepted) {
                startPrimaryActivity();
            } else {
                finish();
            }

        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSplashTimer != null) {
            // Stops a pending splash task from firing after the activity is gone.
            mSplashTimer.cancel();
        }

        Hotspot.hotspotLog(TAG, Log.INFO, "Start activity destroyed");
    }

    /**
     * Return TRUE if this is the first time the StartActivity has run
     *
     * @return true on the first run, false otherwise
     */
    private boolean isFirstRun() {
        SharedPreferences prefs = getSharedPreferences(START_ACTIVITY_BUNDLE, MODE_PRIVATE);
        // Defaults to true, so a fresh install counts as the first run.
        return prefs.getBoolean(FIRST_RUN, true);
    }

    /**
     * Set the status of the FIRST_RUN flag in startActivity's preference bundle
     *
     * @param isIt If true, this is the first run of the StartActivity
     */
    private void setFirstRun(boolean isIt) {
        SharedPreferences prefs = getSharedPreferences(START_ACTIVITY_BUNDLE, MODE_PRIVATE);
        Editor prefedit = prefs.edit();
        prefedit.putBoolean(FIRST_RUN, isIt);
        // apply writes to disk asynchronously; the in-memory value updates immediately.
        prefedit.apply();
    }
}
