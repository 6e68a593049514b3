package com.ixvirio.hotspot.bha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.R;

/**
 * @hide
 * @internal
 * Asks the user what to do with a network that passes no traffic: disconnect or ignore, once or
 * remembered. The answer is broadcast as Blackhole.NOTIFICATION_RESULT with the
 * NOTIFICATION_RESULT_* flags in Blackhole.NOTIFICATION_EXTRA; closing the dialog without an
 * answer sends NOTIFICATION_RESULT_NONE.
 */
public class BlackholeActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    private static BlackholeActivity sShowing = null;
    private AlertDialog mDialog;
    private CheckBox mRemember;
    private int mResult = Blackhole.NOTIFICATION_RESULT_NONE;

    /**
     * @param ssid the hex SSID of the network
     */
    public static void showBlackholeDialog(Context context, String ssid)
    {
        Intent intent = new Intent(context, BlackholeActivity.class);
        intent.putExtra("ssid", ssid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Closes the dialog, if shown, without sending an answer.
     */
    public static void clearBlackholeDialog()
    {
        final BlackholeActivity showing = sShowing;
        if (showing != null)
            showing.runOnUiThread(showing::finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sShowing = this;
        String ssid = getIntent().getStringExtra("ssid");
        mRemember = new CheckBox(this);
        mRemember.setText(R.string.ds_blackhole_remember);
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ds_blackhole_message_header)
                .setMessage(getString(R.string.ds_blackhole_dialog_message,
                        ssid == null ? "" : new SSID(ssid).getReadableSsid()))
                .setView(mRemember)
                .setPositiveButton(R.string.ds_blackhole_disconnect, this)
                .setNegativeButton(R.string.ds_blackhole_ignore, this)
                .create();
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        mResult = (which == DialogInterface.BUTTON_POSITIVE) ? Blackhole.NOTIFICATION_RESULT_DISCONNECT
                : Blackhole.NOTIFICATION_RESULT_IGNORE;
        if (mRemember.isChecked())
            mResult |= Blackhole.NOTIFICATION_RESULT_REMEMBER;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // A dismiss caused by clearBlackholeDialog() finishing the activity is not an answer.
        if (!isFinishing())
        {
            Intent result = new Intent(Blackhole.NOTIFICATION_RESULT).setPackage(getPackageName());
            result.putExtra(Blackhole.NOTIFICATION_EXTRA, mResult);
            sendBroadcast(result);
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (sShowing == this)
            sShowing = null;
        mDialog.setOnDismissListener(null);
        mDialog.dismiss();
        super.onDestroy();
    }
}
