/*
 * Robolectric tests of the meter page and the data plan screen over the meter content provider.
 * Traffic rows inserted through the provider must be summed per chosen period. A plan saved on
 * SetDataPlanActivity must set the page's billing cycle and plan text, while cancelling the cycle
 * dialog must keep the saved values. Pages are shown in a bare FragmentActivity, and a period is
 * picked through the calendar menu item and its list dialog.
 */
package com.ixvirio.curator.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvirio.curator.R;
import com.ixvirio.meter.controller.db.DataboosterContentProvider;
import com.ixvirio.meter.controller.db.MobileTrafficTable;
import com.ixvirio.meter.controller.db.PreferencesResolver;
import com.ixvirio.meter.controller.db.TrafficTable;
import com.ixvirio.meter.controller.db.WifiTrafficTable;
import com.ixvirio.meter.ui.activities.SetDataPlanActivity;
import com.ixvirio.meter.ui.dialogs.DataPlanBillingCycleDialog;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeterScreenFragmentTest {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void startProvider() {
		// Android creates the provider at process start; Robolectric does so on first use
		Robolectric.setupContentProvider(DataboosterContentProvider.class);
	}

	/**
	 * Inserts one row for uid 1 and sim123 through the table's content URI, so the provider's
	 * insert path is used.
	 */
	private void addTraffic(TrafficTable table, long bytes, long date) {
		ContentValues cv = new ContentValues();
		cv.put("uid", 1);
		cv.put("bytes", bytes);
		cv.put("date", date);
		cv.put("sim", "sim123");
		cv.put("statsUnionQuery", "");
		cr.insert(table.getContentUri(), cv);
	}

	private MeterScreenFragment showPage() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MeterScreenFragment page = new MeterScreenFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		shadowOf(Looper.getMainLooper()).idle(); // builds the page's options menu
		return page;
	}

	private String text(MeterScreenFragment page, int id) {
		return ((TextView)page.getView().findViewById(id)).getText().toString();
	}

	private void choosePeriod(MeterScreenFragment page, int index) {
		// The calendar item is found by its id R.drawable.ic_calendar, and the list position picks
		// the period.
		shadowOf(page.getActivity()).clickMenuItem(R.drawable.ic_calendar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	@Test
	public void pageShowsTheTrafficOfTheChosenPeriod() {
		long now = System.currentTimeMillis();
		// 5000 bytes read as 4.88 KB (5000 / 1024 = 4.883) and 3000 as 2.93 KB. The 3-day-old row
		// counts only in the 7-day period: 7000 / 1024 = 6.84 KB.
		addTraffic(new WifiTrafficTable(), 5000, now);
		addTraffic(new WifiTrafficTable(), 2000, now - 3 * DAY_MS);
		addTraffic(new MobileTrafficTable(), 3000, now);
		MeterScreenFragment page = showPage();

		choosePeriod(page, 1); // today
		assertEquals("Wi-Fi: 4.88 KB", text(page, R.id.meter_wifi));
		assertEquals("Mobile: 2.93 KB", text(page, R.id.meter_mobile));
		choosePeriod(page, 2); // last 7 days
		assertEquals("Wi-Fi: 6.84 KB", text(page, R.id.meter_wifi));
	}

	private DataPlanBillingCycleDialog openBillingCycleDialog(SetDataPlanActivity screen, int day) {
		screen.findViewById(R.id.data_plan_reset_date).performClick();
		DataPlanBillingCycleDialog dialog = (DataPlanBillingCycleDialog)ShadowDialog.getLatestDialog();
		dialog.setResetDayValue(day);
		return dialog;
	}

	@Test
	public void dataPlanPersistsAndSetsThePageCycleAndCancelKeepsIt() {
		Calendar start = Calendar.getInstance();
		int today = start.get(Calendar.DAY_OF_MONTH);
		// Start becomes the expected cycle start. On the 1st, the billing day is the 2nd, which
		// lies ahead, so the cycle began on the 2nd of last month; on any other day it began
		// today.
		int billingDay = today == 1 ? 2 : today; // any day but the default 1st
		if (billingDay > today) {
			start.add(Calendar.MONTH, -1);
		}
		start.set(Calendar.DAY_OF_MONTH, billingDay);

		SetDataPlanActivity screen = Robolectric.buildActivity(SetDataPlanActivity.class).setup().get();
		((EditText)screen.findViewById(R.id.data_plan_available_data_amount)).setText("2");
		screen.findViewById(R.id.data_plan_units_gb).performClick();
		// The positive button accepts the day, and the drain lets the dialog's result reach the
		// screen before submit.
		openBillingCycleDialog(screen, billingDay).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.data_plan_submit).performClick();
		// 2 GB in bytes: 2 << 30 = 2,147,483,648.
		assertEquals(2L << 30, PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.dataplandataamountbytes"));

		MeterScreenFragment page = showPage();
		assertEquals("Billing cycle, since " + DateFormat.getDateInstance().format(start.getTime()),
				text(page, R.id.meter_period));
		assertEquals("Data plan: 2.00 GB", text(page, R.id.meter_plan));

		screen = Robolectric.buildActivity(SetDataPlanActivity.class).setup().get();
		// billingDay % 28 + 1 always differs from billingDay and stays in 1 to 28, for example 28
		// gives 1 and 15 gives 16. Cancelling must leave the saved day and amount as they were.
		openBillingCycleDialog(screen, billingDay % 28 + 1)
				.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.data_plan_submit).performClick();
		assertEquals(billingDay, PreferencesResolver.getInt(cr, "com.ixvirio.meter.pref.dataplanfirstday"));
		assertEquals(2L << 30, PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.dataplandataamountbytes"));
	}

	@Test
	public void payAsYouGoPlanKeepsTheLongestExpiryTheDialogOffers() {
		SetDataPlanActivity screen = Robolectric.buildActivity(SetDataPlanActivity.class).setup().get();
		screen.findViewById(R.id.data_plan_type_payg).performClick();
		((EditText)screen.findViewById(R.id.data_plan_available_data_amount)).setText("2");
		// DATA_PLAN_DAYS_RANGE_PAYG is passed as the day value; the saved reset day is expected to
		// be 365.
		openBillingCycleDialog(screen, SetDataPlanActivity.DATA_PLAN_DAYS_RANGE_PAYG)
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.data_plan_submit).performClick();
		assertEquals(365, PreferencesResolver.getInt(cr, "com.ixvirio.meter.pref.dataplanresetday"));
	}
}
