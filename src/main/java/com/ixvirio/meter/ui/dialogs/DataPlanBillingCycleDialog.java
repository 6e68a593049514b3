package com.ixvirio.meter.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.ixvirio.meter.R;
import com.ixvirio.meter.ui.activities.SetDataPlanActivity;

/**
 * Picks the first billing day (1-31) of a monthly plan or the days (1-365) a pay-as-you-go plan
 * lasts. OK hands the day to SetDataPlanActivity; cancel leaves it as it was.
 */
public class DataPlanBillingCycleDialog extends AlertDialog {

    private final NumberPicker dayPicker;
    private int defaultResetDay;

    public DataPlanBillingCycleDialog(final Context context, final boolean isMonthly) {
        super(context);
        dayPicker = new NumberPicker(context);
        dayPicker.setMinValue(1);
        setView(dayPicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((SetDataPlanActivity)context).setResetDay(dayPicker.getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener)null);
        setIsMonthlyBillingCycle(isMonthly);
    }

    public DataPlanBillingCycleDialog setIsMonthlyBillingCycle(final boolean isMonthly) {
        setTitle(isMonthly ? R.string.DataPlanResetDate : R.string.DataPlanExpirationDays);
        dayPicker.setMaxValue(isMonthly ? SetDataPlanActivity.DATA_PLAN_DAYS_RANGE_MONTHLY
                : SetDataPlanActivity.DATA_PLAN_DAYS_RANGE_PAYG);
        return this;
    }

    public DataPlanBillingCycleDialog setDefaultResetDay(final int resetDay) {
        defaultResetDay = resetDay;
        return this;
    }

    /**
     * An unset or out-of-range day shows the default day.
     */
    public void setResetDayValue(final int resetDay) {
        dayPicker.setValue(resetDay >= 1 && resetDay <= dayPicker.getMaxValue() ? resetDay
                : defaultResetDay);
    }
}
