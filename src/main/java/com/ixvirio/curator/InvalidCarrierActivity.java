package com.ixvirio.curator;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown by StartActivity instead of the app when the SIM's carrier is not on the allow-list.
 */
public class InvalidCarrierActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText(R.string.invalid_carrier_msg);
        setContentView(tv);
    }
}
