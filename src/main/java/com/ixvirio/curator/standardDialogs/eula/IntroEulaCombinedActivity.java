/*
 * First-run screen that combines an introduction with the terms choice, using a layout chosen by a
 * boolean resource. The read-terms text opens the global terms activity for a result, the accept
 * button takes the accept path, and the decline link opens GlobalTCConfirmDialog. Accepting
 * records acceptance, requests permissions and returns "accepted" true once they complete.
 * Declining records the decline and returns "accepted" false. A result from the terms activity is
 * either accepted here or passed straight back. sDialog and sDialogUp are static and shared across
 * instances.
 */
package com.ixvirio.curator.standardDialogs.eula;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvirio.curator.PermissionsCallback;
import com.ixvirio.curator.PermissionsHelper;
import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotEula;

public class IntroEulaCombinedActivity extends Activity implements GlobalTCDialog.GlobalTCDialogResponse {
    private final static String TAG="IntroEulaCombinedActivity";

    /**
     * Created by eulaDecline and dismissed by clearDialog.
     */
    protected static GlobalTCDialog sDialog;
    protected static boolean sDialogUp = false;

    /**
     * Created lazily by eulaAccept or onRequestPermissionsResult, whichever runs first.
     */
    private PermissionsHelper mPermissionsHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must contain tos_tv1, combined_accept_button and decline_tv1, which are
        // looked up and used without null checks.
        if(getResources().getBoolean(R.bool.use_bullet_list_initial)) {
            setContentView(R.layout.bullet_list_initial_screen);
        }
        else {
            setContentView(R.layout.simple_initial_screen);
        }

        TextView tvReadTerms = (TextView)findViewById(R.id.tos_tv1);
        String tosPre = getResources().getString(R.string.tos_pre_text);
        String tosPrePlusNL = tosPre + "\n";
        String wholeStr = tosPrePlusNL + getResources().getString(R.string.tnc_read_terms_msg);
        SpannableString ss1= new SpannableString(wholeStr);
        // The underline starts at tosPre.length(), which is the newline, and runs to the end. For
        // a 4-character tosPre it covers index 4 onward, so only the read-terms line is
        // underlined.
        ss1.setSpan(new UnderlineSpan(),tosPre.length(), wholeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvReadTerms.setText(ss1);
        tvReadTerms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Hotspot.hotspotLog(TAG, "User clicked ToS from intro screen");
                readTerms();
            }
        });

        Button acceptButton = (Button)findViewById(R.id.combined_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Hotspot.hotspotLog(TAG, "User clicked ACCEPT from intro screen");
                eulaAccept();
            }
        });

        TextView tvDeclineLink = (TextView)findViewById(R.id.decline_tv1);
        String declineUnderline = getResources().getString(R.string.decline_button_str);
        SpannableString ss2= new SpannableString(declineUnderline);
        ss2.setSpan(new UnderlineSpan(),0, declineUnderline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDeclineLink.setText(ss2);
        tvDeclineLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Hotspot.hotspotLog(TAG, "User clicked NO THANKS from intro screen");
                eulaDecline();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // An open confirm dialog is dismissed whenever the screen resumes or pauses.
        if (sDialogUp) clearDialog();
        HotspotEula.activityStarting(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sDialogUp) clearDialog();
        HotspotEula.activityEnding(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only RESULT_OK is acted on, and the request code is not checked. A result without
        // setResult, such as leaving the terms screen with back, arrives as RESULT_CANCELED and
        // leaves this screen open.
        if (resultCode == RESULT_OK) {
            boolean val = resultData.getBooleanExtra("accepted", false);
            if (val) {
                eulaAccept();
            }
            else {
                // Terms not accepted; pass the result along.
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
    }

    /**
     * Dismiss the confirm dialog.
     * This method is called by activity and when activity pauses.
     */
    public static void clearDialog() {
        // Unlike the terms activity's clearDialog, there is no progress dialog to dismiss here.
        Hotspot.hotspotLog(TAG, "dismissing alert HotspotGlobalEULADisplay");

        if(sDialog != null) {
            sDialogUp = false;
            sDialog.dismissAlert();
            Hotspot.hotspotLog(TAG, "dismissed alert HotspotGlobalEULADisplay");
        }
    }    

    public void eulaAccept() {
        HotspotEula.doAcceptTerms(this);

        if (mPermissionsHelper == null) {
            mPermissionsHelper = newPermissionsHelper();
        }

        // Let's start by requesting permissions
        mPermissionsHelper.requestPermissions(this);
    }

    private PermissionsHelper newPermissionsHelper() {
        return new PermissionsHelper(new PermissionsCallback() {
            @Override
            public void completed() {
                // Returns the launch intent with "accepted" true and RESULT_OK once permissions
                // are done.
                Intent result = getIntent();
                result.putExtra("accepted", true);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    public void eulaDecline() {
        // Shows the confirm dialog with this activity as responder, and marks it up for the pause
        // and resume checks.
        sDialog = new GlobalTCConfirmDialog(this);
        sDialog.display(this);
        sDialogUp = true;
    }

    /**
     * Start activity to display Global EULA.
     */
    @Override
    public void readTerms() {
        Intent i = new Intent();
        // The target activity's class name comes from a string resource. Its result returns
        // through onActivityResult, where an accepted result runs eulaAccept here.
        i.setClassName(this.getPackageName(), this.getResources().getString(R.string.display_global_eula_class));

        startActivityForResult(i, 1);
    }
    
    // Response from Confirmation dialog.
	@Override
	public void dialogClosing(boolean accepted) {
		Hotspot.hotspotLog(TAG, Log.INFO, "EULA dialog closing; terms " + (accepted ? "accepted" : "not accepted"));
		if(accepted) {
            eulaAccept();
		}
		else {
            HotspotEula.doDeclineTerms(this);

            // Unlike the accept path, this result is a fresh intent holding only "accepted" false.
            Intent result = new Intent();
            result.putExtra("accepted", accepted);
            setResult(RESULT_OK, result);
            finish();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Created here too, in case permission results arrive before eulaAccept has created the
        // helper.
        if (mPermissionsHelper == null) {
            mPermissionsHelper = newPermissionsHelper();
        }
        mPermissionsHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
