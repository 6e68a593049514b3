package com.ixvirio.meter.controller;

import com.ixvirio.meter.R;

/**
 * The periods the meter shows. The ordinal is what is stored as the selected period.
 */
public enum Period {
	BILLING_CYCLE(R.string.period_billing_cycle, 0),
	DAY(R.string.period_day, 1),
	WEEK(R.string.period_week, 7),
	MONTH(R.string.period_month, 30);

	private final int label;
	private final int days;

	Period(final int label, final int days) {
		this.label = label;
		this.days = days;
	}

	public int getLabel() {
		return label;
	}

	/**
	 * Days back from today, today included; 0 for the billing cycle, whose start comes from the
	 * data plan.
	 */
	public int getDays() {
		return days;
	}
}
