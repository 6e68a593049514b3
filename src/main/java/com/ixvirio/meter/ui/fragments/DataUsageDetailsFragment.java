/*
 * Shows the Wi-Fi and mobile usage for the selected period and the size of the data plan. All of
 * it is read again on each refresh. onResume registers the STATS_CHANGED receiver, asks
 * DataboosterService to dump the current traffic, and refreshes at once. onPause unregisters the
 * receiver, so broadcasts trigger refreshes only between the two calls. The selected period is
 * stored as a Period ordinal through PreferencesResolver. Both changeSelectedPeriod and the period
 * dialog end in refresh, which recomputes through the shared DataUsageCalculator singleton.
 */
package com.ixvirio.meter.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirio.meter.R;
import com.ixvirio.meter.controller.Period;
import com.ixvirio.meter.controller.db.PreferencesResolver;
import com.ixvirio.meter.controller.models.DataFormatter;
import com.ixvirio.meter.controller.models.DataUsageCalculator;
import com.ixvirio.meter.controller.services.DataboosterService;
import com.ixvirio.meter.ui.activities.SetDataPlanActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Wi-Fi and mobile usage for the selected period, and the data plan. Refreshed on every
 * com.ixvirio.meter.action.STATS_CHANGED while shown.
 */
public class DataUsageDetailsFragment extends Fragment {

    /**
     * The Period ordinal is kept in the provider's preferences under this key, and
     * getLastSelectedPeriod and changeSelectedPeriod must both use it.
     */
    private static final String PREF_SELECTED_PERIOD = "com.ixvirio.meter.pref.selectedperiod";

    /** The action bar item that opens the period dialog; set by the subclass's menu. */
    protected MenuItem periodMenu;

    /**
     * The same instance must be passed to registerReceiver in onResume and to unregisterReceiver
     * in onPause, which is why it is held in a field.
     */
    private final BroadcastReceiver statsChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.data_usage_details, parent, false);
        // When the data plan screen closes, this fragment's onResume runs again and refreshes, so
        // a changed plan shows up.
        view.findViewById(R.id.meter_set_data_plan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SetDataPlanActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.ixvirio.meter.action.STATS_CHANGED");
        // From API 33 the receiver is registered as not exported, so only this app's own
        // broadcasts reach it; older releases lack that flag.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(statsChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(statsChangedReceiver, filter);
        }
        // Collect the traffic so far on the current network; STATS_CHANGED follows
        getActivity().startService(new Intent(getActivity(), DataboosterService.class)
                .setAction(DataboosterService.ACTION_DUMP_TRAFFIC_STATS));
        // Shows the stored totals now, without waiting for the dump to finish.
        refresh();
    }

    @Override
    public void onPause() {
        // This must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(statsChangedReceiver);
        super.onPause();
    }

    /** Ordinal of the Period last chosen, the billing cycle at first. */
    public int getLastSelectedPeriod() {
        return PreferencesResolver.getInt(getActivity().getContentResolver(), PREF_SELECTED_PERIOD,
                Period.BILLING_CYCLE.ordinal());
    }

    public void changeSelectedPeriod(Period period) {
        PreferencesResolver.putInt(getActivity().getContentResolver(), PREF_SELECTED_PERIOD,
                period.ordinal());
        // periodMenu stays null until the subclass's menu sets it, so the title update is skipped
        // then; the stored choice still applies.
        if (periodMenu != null) {
            periodMenu.setTitle(period.getLabel());
        }
        refresh();
    }

    public void showChoosePeriodDialog() {
        final Period[] periods = Period.values();
        String[] labels = new String[periods.length];
        for (int i = 0; i < periods.length; i++) {
            labels[i] = getString(periods[i].getLabel());
        }
        // The checked row is the stored ordinal, which matches the row index because both come
        // from Period.values().
        new AlertDialog.Builder(getActivity()).setTitle(R.string.period)
                .setSingleChoiceItems(labels, getLastSelectedPeriod(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing on the first tap makes the list a one-shot picker; the choice
                        // is then stored and shown.
                        dialog.dismiss();
                        changeSelectedPeriod(periods[which]);
                    }
                }).show();
    }

    private void refresh() {
        View view = getView();
        // changeSelectedPeriod can run while there is no view; the stored choice is then shown by
        // the next refresh.
        if (view == null) {
            return;
        }
        ContentResolver cr = getActivity().getContentResolver();
        int period = getLastSelectedPeriod();
        DataUsageCalculator calc = DataUsageCalculator.getInstance();
        // The provider queries run here on the calling thread, which is the main thread for both
        // the receiver and the lifecycle calls.
        calc.recalculate(cr, DataUsageCalculator.CalculationPlan.TOTALS, period);
        ((TextView)view.findViewById(R.id.meter_period)).setText(getString(R.string.meter_period_since,
                getString(Period.values()[period].getLabel()),
                DateFormat.getDateInstance().format(new Date(calc.getPeriodStart()))));
        ((TextView)view.findViewById(R.id.meter_wifi)).setText(getString(R.string.meter_wifi_usage,
                DataFormatter.getHumanReadableTrafficUsage(calc.getWifiBytes())));
        ((TextView)view.findViewById(R.id.meter_mobile)).setText(getString(R.string.meter_mobile_usage,
                DataFormatter.getHumanReadableTrafficUsage(calc.getMobileBytes())));
        // -1 means no plan has been set. Only a positive amount counts as a plan, so 0 also shows
        // the no-plan text.
        long planBytes = PreferencesResolver.getLong(cr,
                "com.ixvirio.meter.pref.dataplandataamountbytes", -1);
        ((TextView)view.findViewById(R.id.meter_plan)).setText(planBytes > 0
                ? getString(R.string.meter_plan, DataFormatter.getHumanReadableTrafficUsage(planBytes))
                : getString(R.string.meter_no_plan));
    }
}
