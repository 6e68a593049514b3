/*
 * Shows, inside this screen's main layout, the WebView held in ProviderAddActivity's static
 * webView field, moving it out of whichever parent currently holds it. The Back key steps back
 * through that WebView's page history while it has any, and otherwise gets the default handling.
 * On platforms below SDK 11, with the logo flag set, the title bar gets the app icon.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * The ProviderTncActivity class provides an activity to display provider terms
 * and conditions information within a WebView.
 *
 */
public class ProviderTncActivity extends Activity {
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms) && Build.VERSION.SDK_INT < 11) {
            // The icon feature has to be requested before setContentView, which is why this
            // request is split from the drawable assignment made after the layout is set.
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        setContentView(R.layout.provider_tnc);

        if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms) && Build.VERSION.SDK_INT < 11) {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    R.drawable.ds_app_icon);
        }

        WebView myWebView = ProviderAddActivity.webView;

        // With no shared WebView, the screen shows the layout without it.
        if (myWebView != null) {
            // A view can have only one parent, and addView throws if the WebView is still attached
            // to the previous screen, so it is detached first.
            ViewGroup previousParent = (ViewGroup) myWebView.getParent();
            if (previousParent != null) {
                previousParent.removeView(myWebView);
            }

            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
            mainLayout.addView(myWebView);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = false;
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (ProviderAddActivity.webView != null) && ProviderAddActivity.webView.canGoBack()) {
            ProviderAddActivity.webView.goBack();
            rc = true;
        } else {
            // With no page history left, or no WebView, the key goes to the default handling,
            // where Back closes this activity.
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
