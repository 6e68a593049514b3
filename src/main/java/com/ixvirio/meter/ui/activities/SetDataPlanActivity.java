/*
 * Lets the user enter a data plan: either monthly with a first billing day or pay-as-you-go with a
 * day count, plus an allowance in MB or GB and an optional amount already used. reinitViews loads
 * any stored plan from PreferencesResolver into the views and fields, dropping a stored used
 * amount whose expiry has passed. Two managed dialogs edit the day and the used amount, and
 * onPrepareDialog passes them the current values each time they open. Submit validates, then
 * either saves with saveDataPlanSettings or deletes the plan with clearDataPlan, and finishes; the
 * clear button only resets the screen.
 */
package com.ixvirio.meter.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvirio.meter.R;
import com.ixvirio.meter.controller.db.PreferencesResolver;
import com.ixvirio.meter.controller.models.DataFormatter;
import com.ixvirio.meter.controller.models.DataUsageCalculator;
import com.ixvirio.meter.ui.dialogs.DataPlanBillingCycleDialog;
import com.ixvirio.meter.ui.dialogs.DataPlanUsedDialog;

import java.util.Calendar;

/**
 * Activity that allows the user to input data about his data plan.
 */
public class SetDataPlanActivity extends Activity {

    /**
     * Id passed to showDialog for the billing-cycle dialog; onCreateDialog and onPrepareDialog
     * switch on it.
     */
    private static final int DIALOG_BILLING_CYCLE = 101;

    private static final int DIALOG_DATA_USED = 102;

    /**
     * Binary units: 1 MB is 1,048,576 bytes and 1 GB is 1,073,741,824 bytes. getDataAmountBytes
     * multiplies by one of them and initDataAmountView divides by one.
     */
    private static final long BYTES_IN_MB = 1024L * 1024L;

    private static final long BYTES_IN_GB = 1024L * 1024L * 1024L;

    /**
     * Can be used as the default value for the reset day when the PAYG plan type is selected.
     */
    public static final int DEFAULT_RESET_DAY_PAYG = 30;

    /** Defines the maximum range limit for reset days in case of user wants to specify the plan expiration days. */
    public static final int DATA_PLAN_DAYS_RANGE_PAYG = 365;

    /**
     * Can be used as the default value for the reset day when the Monthly plan type is selected.
     */
    public static final int DEFAULT_RESET_DAY_MONTHLY = 1;

    /** Defines the maximum day of month for the first billing day of a monthly plan. */
    public static final int DATA_PLAN_DAYS_RANGE_MONTHLY = 31;

    /**
     * The checked button decides which of firstBillingDay or resetDayValue each setter, hint,
     * dialog and save acts on.
     */
    private RadioGroup planTypeRadioGroup;

    /**
     * Day of month on which a monthly cycle starts, valid from 1 to 31. It is -1 when nothing is
     * stored and 0 after clear, and both are outside that range.
     */
    private int firstBillingDay;

    /**
     * Number of days a pay-as-you-go plan lasts, valid from 1 to 365, with the same -1 and 0
     * values as firstBillingDay.
     */
    private int resetDayValue;

    /**
     * Bytes the user reports as already used; 0 means none, and saveDataPlanSettings then removes
     * the stored used amount.
     */
    private long usedBytes;

    /**
     * Changed only by markUnitsGbSelected and markUnitsMbSelected. It is read when the typed
     * amount is converted to bytes.
     */
    private boolean isSelectedUnitsGB;

    /**
     * Non-null only while the saving dialog is open, so showProgressDialog never opens a second
     * one and hideProgressDialog dismisses only an open one.
     */
    private ProgressDialog progressDialog;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the left icon for the
        // pre-Ice Cream Sandwich title bar is requested first. Newer versions use the action bar
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        setContentView(R.layout.data_plan);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActionBar().setTitle(R.string.HeaderSetDataPlan);
            getActionBar().setIcon(R.drawable.ds_app_icon);
        } else {
            setTitle(R.string.HeaderSetDataPlan);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    R.drawable.ds_app_icon);
        }

        planTypeRadioGroup = (RadioGroup)findViewById(R.id.data_plan_type_radio_group);
        // The listener field is already set here because instance field initializers run when the
        // activity is constructed, before onCreate.
        planTypeRadioGroup.setOnCheckedChangeListener(planTypeChangedListener);

        setupChooseUnitButtons();

        setupBillingCycleButton();

        setupDataUsedButton();

        setupSubmitButton();

        setupCleanButtton();

        // Comes last because it checks a radio button, fills the amount field and sets hints on
        // views that the steps above have wired up.
        reinitViews();
    }

    private void setupChooseUnitButtons() {
        // Setup buttons
        findViewById(R.id.data_plan_units_mb).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onUnitChoose(v);
            }
        });

        findViewById(R.id.data_plan_units_gb).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onUnitChoose(v);
            }
        });
    }

    /**
     * Setup the reset day as a choose button.
     */
    private void setupBillingCycleButton() {
        findViewById(R.id.data_plan_reset_date).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_BILLING_CYCLE);
            }
        });
    }

    /**
     * Setup data used as a choose button.
     */
    private void setupDataUsedButton() {
        findViewById(R.id.data_plan_used).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_DATA_USED);
            }
        });
    }

    /**
     * Setup clear options button.
     */
    private void setupCleanButtton() {
        findViewById(R.id.data_plan_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clear();
            }
        });
    }

    /**
     * Setup Submit button.
     */
    private void setupSubmitButton() {
        findViewById(R.id.data_plan_submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgressDialog();

                // An invalid form, such as an empty or zero amount, deletes the whole stored plan
                // instead of keeping the old one. In both cases the activity then finishes.
                if (checkFormValidity()) {
                    saveDataPlanSettings();
                } else {
                    clearDataPlan();
                }

                hideProgressDialog();

                finish();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Android calls this only the first time each id is shown. The monthly flag given here
        // reflects the plan type at that moment, and onPrepareDialog updates it on later shows.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_BILLING_CYCLE:
            dialog = new DataPlanBillingCycleDialog(this,
                    planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly);
            break;
        case DIALOG_DATA_USED:
            dialog = new DataPlanUsedDialog(this);
            break;
        default:
            break;
        }
        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show. Monthly passes default 1 and firstBillingDay, pay-as-you-go
        // passes default 30 and resetDayValue, and the used dialog gets usedBytes.
        if (id == DIALOG_BILLING_CYCLE && dialog instanceof DataPlanBillingCycleDialog) {
            final boolean isMonthlyPlan = planTypeRadioGroup.getCheckedRadioButtonId() ==
                    R.id.data_plan_type_monthly;
            ((DataPlanBillingCycleDialog)dialog).setIsMonthlyBillingCycle(isMonthlyPlan)
                    .setDefaultResetDay(
                            isMonthlyPlan ? DEFAULT_RESET_DAY_MONTHLY : DEFAULT_RESET_DAY_PAYG)
                    .setResetDayValue(isMonthlyPlan ? firstBillingDay : resetDayValue);
        } else if (id == DIALOG_DATA_USED && dialog instanceof DataPlanUsedDialog) {
            ((DataPlanUsedDialog)dialog).setUsedBytes(usedBytes);
        }
    }

    /** Monitor plan type choice. */
    private RadioGroup.OnCheckedChangeListener planTypeChangedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Switching type reloads the stored amount and unit and swaps the header and hint
            // texts. reinitBillingDayHint then shows the day already held for the newly checked
            // type, or the plain hint.
            if (checkedId == R.id.data_plan_type_payg) {
                showPayAsYouGoPlanSettings();
            } else {
                showMonthlyPlanSettings();
            }
            reinitBillingDayHint();
        }
    };

    private void reinitViews() {
        final ContentResolver cr = getContentResolver();
        // A complete stored plan shows its own type, defaulting to monthly if the type string is
        // missing. Anything else shows monthly with MB selected.
        if (isDataPlanSet()) {
            if ("dataPlanTypeMonthly".equals(PreferencesResolver.getString(cr,
                    "com.ixvirio.meter.pref.dataplantype", "dataPlanTypeMonthly"))) {
                showMonthlyPlanSettings();
            } else {
                showPayAsYouGoPlanSettings();
            }
        } else {
            showMonthlyPlanSettings();
            markUnitsMbSelected();
        }

        // Must follow the radio-group check above, since setResetDay loads into firstBillingDay or
        // resetDayValue according to the checked button.
        setResetDay(cr);

        // Show already used data
        long storedUsedBytes = PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.dataplanused", -1);
        if (storedUsedBytes > 0) {
            // A missing expiry reads as -1, which is earlier than any current time, so a used
            // amount without an expiry is removed too.
            final long currentExpiresAt = PreferencesResolver.getLong(cr,
                    "com.ixvirio.meter.pref.dataplanusedexpires", -1);
            // Check if stored data are already expired
            if ((currentExpiresAt < System.currentTimeMillis())) {
                PreferencesResolver.remove(cr, new String[] { "com.ixvirio.meter.pref.dataplanused",
                        "com.ixvirio.meter.pref.dataplanusedexpires" });
                setUsedBytes(0);
            } else {
                // Populate the stored data usage
                setUsedBytes(storedUsedBytes);
            }
        } else {
            // No stored usage
            setUsedBytes(0);
        }
    }

    private boolean isDataPlanSet() {
        ContentResolver cr = getContentResolver();
        final String storedDataPlanType = PreferencesResolver.getString(cr,
                "com.ixvirio.meter.pref.dataplantype", null);

        // Requires a stored amount and one of the two known type strings, plus the day for that
        // type above 0: the reset day for pay-as-you-go, the first day for monthly. For example, a
        // monthly type with only a reset day stored returns false.
        return (PreferencesResolver.contains(cr, "com.ixvirio.meter.pref.dataplandataamountbytes")
                && ("dataPlanTypeMonthly".equals(storedDataPlanType) || "dataPlanTypeAsYouGo"
                        .equals(storedDataPlanType)) &&
                (!"dataPlanTypeAsYouGo".equals(storedDataPlanType) || PreferencesResolver
                        .getLong(cr, "com.ixvirio.meter.pref.dataplanresetday", -1) > 0) && (!"dataPlanTypeMonthly"
                .equals(storedDataPlanType) ||
                    PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.dataplanfirstday", -1) > 0));
    }

    private void showMonthlyPlanSettings() {
        // Checking the button fires planTypeChangedListener when the selection changes. The amount
        // and monthly texts are then set here as well.
        planTypeRadioGroup.check(R.id.data_plan_type_monthly);
        initDataAmountView();

        // Setup billing cycle
        ((TextView)findViewById(R.id.data_plan_reset_date_header)).setText(R.string.DataPlanResetDate);
        ((TextView)findViewById(R.id.data_plan_reset_date_hint)).setText(R.string.DataPlanResetDayHint);
    }

    private void initDataAmountView() {
        EditText dataAmountTextView = (EditText)findViewById(R.id.data_plan_available_data_amount);
        long storedDataAmount = PreferencesResolver.getLong(getContentResolver(),
                "com.ixvirio.meter.pref.dataplandataamountbytes", -1);
        // With no stored amount the field is emptied and MB selected. Otherwise the value is shown
        // in GB from 1 GB upward: 2,147,483,648 bytes shows "2" with GB, and 1,572,864 bytes shows
        // "1.5" with MB.
        if (storedDataAmount == -1) {
            // Error/data plan not set
            dataAmountTextView.setText("");
            markUnitsMbSelected();
        } else {
            double humanValue = 0.0;
            if (storedDataAmount >= BYTES_IN_GB) {
                humanValue = (Double.valueOf(storedDataAmount) / Double.valueOf(BYTES_IN_GB));
                markUnitsGbSelected();
            } else {
                humanValue = (Double.valueOf(storedDataAmount) / Double.valueOf(BYTES_IN_MB));
                markUnitsMbSelected();
            }

            // Remove decimal points for round values
            dataAmountTextView.setText(Math.round(humanValue) == humanValue ?
                    String.valueOf(Math.round(humanValue)) :
                        String.valueOf(humanValue));
        }
    }

    private void showPayAsYouGoPlanSettings() {
        planTypeRadioGroup.check(R.id.data_plan_type_payg);
        initDataAmountView();

        // Setup reset date
        ((TextView)findViewById(R.id.data_plan_reset_date_header))
                .setText(R.string.DataPlanExpirationDays);
        ((TextView)findViewById(R.id.data_plan_reset_date_hint))
                .setText(R.string.DataPlanExpirationDaysHint);
    }

    /**
     * Both unit helpers swap the two button images and set isSelectedUnitsGB, which decides
     * whether getDataAmountBytes multiplies by MB or GB.
     */
    private void markUnitsMbSelected() {
        ((ImageView)findViewById(R.id.data_plan_units_mb)).setImageResource(R.drawable.btn_mb_pressed);
        ((ImageView)findViewById(R.id.data_plan_units_gb)).setImageResource(R.drawable.btn_gb_unpressed);
        isSelectedUnitsGB = false;
    }

    private void markUnitsGbSelected() {
        ((ImageView)findViewById(R.id.data_plan_units_mb)).setImageResource(R.drawable.btn_mb_unpressed);
        ((ImageView)findViewById(R.id.data_plan_units_gb)).setImageResource(R.drawable.btn_gb_pressed);
        isSelectedUnitsGB = true;
    }

    private void saveDataPlanSettings() {
        final ContentResolver cr = getContentResolver();

        // The plan fields are written first. The used amount is then stored with its set time and
        // an expiry from the checked type and its day, or all three used keys are removed when
        // usedBytes is 0.
        saveConstantSettings();

        if (usedBytes > 0) {
            PreferencesResolver.putLong(cr, "com.ixvirio.meter.pref.dataplanused", usedBytes);
            PreferencesResolver.putLong(cr, "com.ixvirio.meter.pref.dataplanusedset",
                    System.currentTimeMillis());
            PreferencesResolver
                    .putLong(
                            cr,
                            "com.ixvirio.meter.pref.dataplanusedexpires",
                            (planTypeRadioGroup.getCheckedRadioButtonId() ==
                            R.id.data_plan_type_monthly ? getExpiresAtMonthly()
                                    : getExpiresAtAsYouGo()));
        } else {
            PreferencesResolver.remove(cr, new String[] { "com.ixvirio.meter.pref.dataplanused",
                    "com.ixvirio.meter.pref.dataplanusedexpires", "com.ixvirio.meter.pref.dataplanusedset" });
        }
        // No notifications after settings change
        PreferencesResolver.remove(cr, new String[] {
                "com.ixvirio.meter.pref.dataplanalmostusednotifiedat",
                "com.ixvirio.meter.pref.dataplanendnotified", "com.ixvirio.meter.pref.dataplanalmostexpirednotified",
                "com.ixvirio.meter.pref.hintendofcycle", "com.ixvirio.meter.pref.hintalmostexcedeed",
                "com.ixvirio.meter.pref.hintexcedeed", "com.ixvirio.meter.pref.hintexcedeedincycle" });
    }

    private void saveConstantSettings() {
        final ContentResolver cr = getContentResolver();
        // Each branch stores the day key for its own type and removes the other, so isDataPlanSet
        // and setResetDay find only the key for the saved type.
        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            PreferencesResolver.putString(cr, "com.ixvirio.meter.pref.dataplantype",
                    "dataPlanTypeMonthly");
            PreferencesResolver.putInt(cr, "com.ixvirio.meter.pref.dataplanfirstday", firstBillingDay);
            PreferencesResolver.remove(cr, "com.ixvirio.meter.pref.dataplanresetday");
        } else {
            PreferencesResolver.putString(cr, "com.ixvirio.meter.pref.dataplantype",
                    "dataPlanTypeAsYouGo");
            PreferencesResolver.putLong(cr, "com.ixvirio.meter.pref.dataplanstartdate",
                    System.currentTimeMillis());

            // recalculate runs before the two getters below are read. The start date stored just
            // above records the same moment the start totals are taken.
            DataUsageCalculator calc = DataUsageCalculator.getInstance();
            calc.recalculate(getContentResolver(), DataUsageCalculator.CalculationPlan.TOTALS, -1);
            // Remember the wifi and mobile totals at the start of the plan
            PreferencesResolver.putLong(cr, "com.ixvirio.meter.pref.startdumpwifi",
                    calc.getOriginalWifiBytes());
            PreferencesResolver.putLong(cr, "com.ixvirio.meter.pref.startdumpmobile",
                    calc.getOriginalTotalMobileBytes());

            PreferencesResolver.putInt(cr, "com.ixvirio.meter.pref.dataplanresetday", resetDayValue);
            PreferencesResolver.remove(cr, "com.ixvirio.meter.pref.dataplanfirstday");
        }
        // Stored for both types; checkFormValidity has already required this to be above 0.
        PreferencesResolver.putLong(cr, "com.ixvirio.meter.pref.dataplandataamountbytes",
                getDataAmountBytes());
    }

    /**
     * The cycle ends on the day before firstBillingDay: this month if today is earlier than that
     * day, otherwise next month. With first day 5, 2 March gives 4 March and 20 March gives 4
     * April.
     */
    private long getExpiresAtMonthly() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        final int todayDay = c.get(Calendar.DAY_OF_MONTH);
        final int todayMonth = c.get(Calendar.MONTH);
        final int todayYear = c.get(Calendar.YEAR);

        long appropriateEndDate = 0;

        if (todayDay < firstBillingDay) {
            // Cycle ends in the current month
            appropriateEndDate = DataUsageCalculator.getAppropriateDate(firstBillingDay - 1,
                    todayMonth, todayYear, null);
        } else {
            int yearEndCycle = todayYear;
            int monthEndCycle = todayMonth;
            // Calendar months are zero-based, so 11 is December and the cycle wraps to month 0 of
            // the following year.
            if (todayMonth == 11) {
                // Next year
                yearEndCycle++;
                monthEndCycle = 0;
            } else {
                // Next month
                monthEndCycle++;
            }
            appropriateEndDate = DataUsageCalculator.getAppropriateDate(firstBillingDay - 1,
                    monthEndCycle, yearEndCycle, null);
        }
        // Only the date of the computed time matters; setLastMillisOfDay then moves it to
        // 23:59:59.999.
        c.setTimeInMillis(appropriateEndDate);

        // Set last millisecond of day
        setLastMillisOfDay(c);

        return c.getTimeInMillis();
    }

    private long getExpiresAtAsYouGo() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        // Today plus reset days, since this day
        c.add(Calendar.DAY_OF_YEAR, resetDayValue - 1);

        // Set last millisecond of day
        setLastMillisOfDay(c);

        return c.getTimeInMillis();
    }

    private void setLastMillisOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
    }

    private boolean checkFormValidity() {
        // Valid means a type is checked and the amount converts to more than 0 bytes. Both days
        // are then forced into range although only one is saved: a reset day of 0 becomes 30, and
        // a first day of 40 becomes 1.
        if ((planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_payg || planTypeRadioGroup
                .getCheckedRadioButtonId() == R.id.data_plan_type_monthly) &&
                getDataAmountBytes() > 0) {
            if (!isResetDayInAvailableRange()) {
                resetDayValue = DEFAULT_RESET_DAY_PAYG;
            }
            if (!isFirstDayInAvailableRange()) {
                firstBillingDay = DEFAULT_RESET_DAY_MONTHLY;
            }

            return true;
        }

        return false;
    }

    private boolean isResetDayInAvailableRange() {
        // The upper bound is inclusive, so 365 itself is in range. The unset value -1
        // and the cleared value 0 are rejected.
        return resetDayValue > 0 && resetDayValue <= DATA_PLAN_DAYS_RANGE_PAYG;
    }

    private boolean isFirstDayInAvailableRange() {
        // Accepts 1 to 31 inclusive, so the unset -1 and cleared 0 are rejected.
        return firstBillingDay > 0 && firstBillingDay <= DATA_PLAN_DAYS_RANGE_MONTHLY;
    }

    private void showProgressDialog() {
        // Opens a non-cancellable, indeterminate saving dialog only if none is held.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(SetDataPlanActivity.this, "", getResources()
                    .getString(R.string.ProgressSaving), true);
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private long getDataAmountBytes() {
        String amountStr = ((EditText)findViewById(R.id.data_plan_available_data_amount)).getText()
                .toString().trim();
        // The typed number is parsed as a float and scaled by the unit. "1.5" with GB gives 1.5 ×
        // 1,073,741,824 = 1,610,612,736 bytes. Empty or unparsable text gives -1, and a negative
        // number gives a negative count that checkFormValidity rejects.
        if (amountStr != null && amountStr.length() >= 1) {
            try {
                float inputDataMb = Float.parseFloat(amountStr);
                // Return the value converted in bytes
                return (long)((isSelectedUnitsGB ? BYTES_IN_GB : BYTES_IN_MB) *
                        inputDataMb);
            } catch (NumberFormatException nfe) {
                // invalid data amount
            }
        }

        // Error or empty string data amount entered
        return -1;
    }

    /**
     * Clear all data plan preferences.
     */
    private void clearDataPlan() {
        // Removes the type, amount, both day keys, the used amount keys and every notification and
        // hint flag. The pay-as-you-go start date and start totals are not in this list.
        PreferencesResolver.remove(getContentResolver(), new String[] {
                "com.ixvirio.meter.pref.dataplantype",
                "com.ixvirio.meter.pref.dataplandataamountbytes", "com.ixvirio.meter.pref.dataplanresetday",
                "com.ixvirio.meter.pref.dataplanfirstday",
                "com.ixvirio.meter.pref.dataplanalmostusednotifiedat", "com.ixvirio.meter.pref.dataplanendnotified",
                "com.ixvirio.meter.pref.dataplanalmostexpirednotified", "com.ixvirio.meter.pref.dataplanused",
                "com.ixvirio.meter.pref.dataplanusedexpires", "com.ixvirio.meter.pref.dataplanusedset",
                "com.ixvirio.meter.pref.hintendofcycle",
                "com.ixvirio.meter.pref.hintalmostexcedeed", "com.ixvirio.meter.pref.hintexcedeed",
                "com.ixvirio.meter.pref.hintexcedeedincycle" });
    }

    private void onUnitChoose(View v) {
        // A view with any other id leaves the unit unchanged.
        if (v.getId() == R.id.data_plan_units_mb) {
            markUnitsMbSelected();
        } else if (v.getId() == R.id.data_plan_units_gb) {
            markUnitsGbSelected();
        }
    }

    /**
     * Load the reset day of the selected plan type from the preferences.
     *
     * @param resolver the content resolver
     */
    public void setResetDay(ContentResolver resolver) {
        // For a monthly plan, a stored reset day stands in for a missing first day. Otherwise an
        // absent key loads -1.
        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            // Fall back to the reset day when no first billing day is stored
            if (!PreferencesResolver.contains(resolver, "com.ixvirio.meter.pref.dataplanfirstday")
                    && PreferencesResolver.contains(resolver, "com.ixvirio.meter.pref.dataplanresetday")) {
                firstBillingDay = PreferencesResolver.getInt(resolver,
                        "com.ixvirio.meter.pref.dataplanresetday", -1);
            } else {
                firstBillingDay = PreferencesResolver.getInt(resolver,
                        "com.ixvirio.meter.pref.dataplanfirstday", -1);
            }
        } else {
            resetDayValue = PreferencesResolver.getInt(resolver, "com.ixvirio.meter.pref.dataplanresetday", -1);
        }
        reinitBillingDayHint();
    }

    /**
     * Set the reset day.
     *
     * @param resetDay the reset day
     */
    public void setResetDay(int resetDay) {
        // The value goes to the field of the type checked at this moment; the other type's field
        // is left as it was.
        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            firstBillingDay = resetDay;
        } else {
            resetDayValue = resetDay;
        }
        reinitBillingDayHint();
    }

    private void clearResetDay() {
        // Zero rather than -1, but both are out of range. The hints therefore show their default
        // text, and a valid submit falls back to the default days.
        firstBillingDay = 0;
        resetDayValue = 0;
    }

    /**
     * Set the already used bytes.
     *
     * @param usedBytes the bytes already used in the plan
     */
    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
        reinitUsedBytesHint();
    }

    private void reinitBillingDayHint() {
        TextView resetDayHintTextView = (TextView)findViewById(R.id.data_plan_reset_date_hint);
        // Shows "Set: " plus the day when the day for the checked type is in range, otherwise the
        // plain hint string for that type.
        if (planTypeRadioGroup.getCheckedRadioButtonId() == R.id.data_plan_type_monthly) {
            resetDayHintTextView.setText(isFirstDayInAvailableRange() ? ("Set: " + firstBillingDay)
                    : getResources().getString(R.string.DataPlanResetDayHint));
        } else {
            resetDayHintTextView.setText(isResetDayInAvailableRange() ? ("Set: " + resetDayValue)
                    : getResources().getString(R.string.DataPlanExpirationDaysHint));
        }
    }

    private void reinitUsedBytesHint() {
        TextView dataUsedHint = (TextView)findViewById(R.id.data_plan_used_hint);
        // A positive amount is shown through DataFormatter; 0 shows the default already-used hint.
        if (usedBytes > 0) {
            dataUsedHint.setText("Set: " + DataFormatter.getHumanReadableTrafficUsage(usedBytes));
        } else {
            dataUsedHint.setText(R.string.DataPlanAlreadyUsedHint);
        }
    }

    private void clear() {
        // Resets only the screen and fields; nothing is written until Submit, which with the now
        // empty amount would delete the stored plan.
        showMonthlyPlanSettings();
        markUnitsMbSelected();
        ((EditText)findViewById(R.id.data_plan_available_data_amount)).setText("");
        // Clear fields
        clearResetDay();
        setUsedBytes(0);
    }

}
