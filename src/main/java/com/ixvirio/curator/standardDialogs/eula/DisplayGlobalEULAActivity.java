/*
 * Shows the global terms from a bundled HTML page in a WebView, with accept and decline controls
 * in a bottom bar that is hidden once the terms are accepted. While the page loads, the WebView
 * stays hidden and disabled and a progress dialog shows; the load is posted to the UI thread after
 * 500 ms, and onPageFinished reveals the WebView. Accepting records acceptance through HotspotEula
 * and then requests permissions; when they complete, the activity returns its launch intent with
 * "accepted" true. Declining opens GlobalTCConfirmDialog, whose dialogClosing callback either
 * takes the accept path or records the decline and returns "accepted" false. The static sProgress,
 * sDialog and sDialogUp are shared by every instance and by the static clearDialog and
 * dismissPopup.
 */
package com.ixvirio.curator.standardDialogs.eula;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvirio.curator.PermissionsCallback;
import com.ixvirio.curator.PermissionsHelper;
import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotEula;
import com.ixvirio.hotspot.service.SimpleProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class DisplayGlobalEULAActivity extends Activity implements GlobalTCDialog.GlobalTCDialogResponse {
    private final static String TAG="DisplayGlobalEULAActivity";

    /**
     * Set by showProgressDialog and set to null after each dismiss, so later dismiss paths skip
     * it.
     */
    protected static SimpleProgressDialog sProgress = null;
    /**
     * Created by eulaDecline; it is static so clearDialog and dismissPopup can reach it without an
     * instance.
     */
    protected static GlobalTCDialog sDialog;
    /**
     * True from eulaDecline until clearDialog or dismissPopup; onPause and onResume only clear the
     * dialog when it is set.
     */
    protected static boolean sDialogUp = false;

    /**
     * Created lazily by eulaAccept or onRequestPermissionsResult, whichever runs first.
     */
    private PermissionsHelper mPermissionsHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before loadContents, which finds the WebView by id in this layout.
        setContentView();
        loadContents();
    }

    /**
     * Dismiss the confirm dialog.
     * This method is called by activity and when activity pauses.
     */
    public static void clearDialog() {
        Hotspot.hotspotLog(TAG, "dismissing alert HotspotGlobalEULADisplay");

        if(sDialog != null) {
            sDialogUp = false;
            sDialog.dismissAlert();
            Hotspot.hotspotLog(TAG, "dismissed alert HotspotGlobalEULADisplay");
        }
        // sProgress is set to null after dismissing, so a repeated call skips the progress dialog.
        if(sProgress != null) {
            sProgress.dismiss();
            sProgress = null;
            sDialogUp = false;
            Hotspot.hotspotLog(TAG, "dismissed alert HotspotGlobalEULADisplay progress");
        }
    }

    /**
     * Hides the activity and the WebView, then configures the WebView with JavaScript,
     * single-column layout and UTF-8. It installs the URL-handling client, schedules the page load
     * and shows the progress dialog.
     */
    private void loadContents() {
        // This will be set by the last page loaded from WebView.
        setVisible(false);
        final DisplayGlobalEULAActivity activity = this;
        final WebView wv = getWebView();
        wv.setEnabled(false);
        wv.setVisibility(View.INVISIBLE); // Prevent key presses and view from being updated.

        final WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultTextEncodingName("utf-8");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // Runs after every finished load, including links followed inside the WebView. A
                // NullPointerException from setVisible is caught and ignored so the callback
                // completes.
                wv.setEnabled(true);
                wv.setVisibility(View.VISIBLE);
                if(sProgress != null) {
                    sProgress.dismiss();
                    sProgress = null;
                }
                try {
                    setVisible(true);
                } catch (NullPointerException nEx) {
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Turns mailto links into an email send intent and reloads the view. Opens URLs
                // containing "ShowPDF" outside the app through a web viewer URL. Loads anything
                // else in this WebView. Returning true marks the URL as handled here.
                if(url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent((Activity)activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    ((Activity)activity).startActivity(i);
                    view.reload();
                }
                else if(url.contains("ShowPDF")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + url), "text/html");
                    ((Activity) activity).startActivity(i);
                }
                else {
                    view.loadUrl(url);
                }
                // The URL has been handled here.
                return true;
            }

            // EXTRA_EMAIL and EXTRA_CC take String arrays, so each address is wrapped in a
            // one-element array. The cc is left out when the parsed link has none, and the type
            // message/rfc822 marks the intent as an email message.
            private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                if (cc != null) {
                    intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
                }
                intent.setType("message/rfc822");
                return intent;
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        int screenArea = display.getWidth() * display.getHeight();

        try {
            // The Timer runs on its own thread, so the load is posted back to the UI thread where
            // the WebView must be used. Cancelling after the single run ends the timer thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DisplayGlobalEULAActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            wv.loadUrl("file:///android_asset/global_tc.html");
                        }
                    });
                    timer.cancel();
                }
            }, 500); // 500 milliseconds
            // Runs at once, before the delayed load, so the spinner covers the 500 ms wait.
            showProgressDialog();
        } catch (Exception e){
            // If scheduling or the dialog fails, any progress dialog is dismissed and the error is
            // logged.
            if(sProgress != null) {
                sProgress.dismiss();
                sProgress = null;
            }
            Hotspot.hotspotLog(TAG, e.toString());
        }
    }

    private void showProgressDialog() {
        // No dialog is shown for a finishing activity. The cancel listener clears sProgress, and a
        // failure to show also leaves it null.
        if (!isFinishing()) {
            try {
                sProgress = SimpleProgressDialog.show(this, null, null, true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (sProgress != null) {
                            sProgress.dismiss();
                            sProgress = null;
                        }
                    }
                });
            } catch (Exception exception) {
                sProgress = null;
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        WebView wv = getWebView();
        if (wv.canGoBack())
          wv.goBack();
        else
          super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the progress dialog so it does not stay up once the activity is no longer
        // visible.
        if(sProgress != null) {
            sProgress.dismiss();
            sProgress = null;
        }
    }

    /**
     * Dismiss the confirm dialog statically.
     */
    public static void dismissPopup() {
        // Clears the flag first, then calls clearDialog and dismisses sDialog once more. An
        // IllegalArgumentException from dismissing is ignored, and sDialog is set to null either
        // way.
        sDialogUp = false;
        try {
            Hotspot.hotspotLog(TAG, "dismissing alert DisplayGlobalEULAActivity statically");
            if((null != sDialog)) {
                clearDialog();
                sDialog.dismissAlert();
                Hotspot.hotspotLog(TAG, "dismissed alert DisplayGlobalEULAActivity statically");
            }
        } catch(IllegalArgumentException exception) {
        }
        sDialog = null;
    }

    /**
     * setContentView()
     * Is provided for over-riding of it.
     */
    public void setContentView() {
        // Overridable, but any replacement layout must still hold eula_webview and eula_bottom.
        // getWebView and getBottomView look these up, and the WebView is used without a null
        // check.
        setContentView(R.layout.eula);   // template for this activity so it can be expanded.
    }

    public WebView getWebView() {
        return (WebView)findViewById(R.id.eula_webview);
    }

    public LinearLayout getBottomView() {
        return (LinearLayout)findViewById(R.id.eula_bottom);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebView wv = getWebView();
        // WebView.pauseTimers affects all WebViews in the process; onResume resumes them.
        wv.pauseTimers();
        if (sDialogUp) clearDialog();
        HotspotEula.activityEnding(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWebView().resumeTimers();
        // Once the terms are accepted, the accept and decline bar is hidden and the page is only
        // for reading.
        if(HotspotEula.haveTermsBeenAccepted(this)){
            getBottomView().setVisibility(View.GONE);
        }
        else{
            getBottomView().setVisibility(View.VISIBLE);
        }
        if (sDialogUp) clearDialog();
        HotspotEula.activityStarting(this);
    }

    /**
     * The View argument is not read, so dialogClosing calls this with null.
     */
    public void eulaAccept(View v) {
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
                // Returns the launch intent itself with RESULT_OK. The caller tells accept from
                // decline by the "accepted" extra, not by the result code.
                Intent result = getIntent();
                result.putExtra("accepted", true);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    public void eulaDecline(View v) {
        // Declining first asks for confirmation, with this activity receiving the dialog's
        // callbacks.
        sDialog = new GlobalTCConfirmDialog(this);
        sDialog.display(this);
        sDialogUp = true;
    }

    @Override
    public void readTerms() {
        // The terms are already on screen, so reading them only closes the confirm dialog.
        sDialog.dismissAlert();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mPermissionsHelper == null) {
            mPermissionsHelper = newPermissionsHelper();
        }
        mPermissionsHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    // Response from Confirmation dialog.
    @Override
    public void dialogClosing(boolean accepted) {
        Hotspot.hotspotLog(TAG, Log.INFO, "EULA dialog closing; terms " + (accepted ? "accepted" : "not accepted"));
        // Both outcomes finish with RESULT_OK; only the "accepted" extra differs.
        if(accepted) {
            eulaAccept(null);
        }  else {
            HotspotEula.doDeclineTerms(this);

            Intent result = getIntent();
            result.putExtra("accepted", false);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
