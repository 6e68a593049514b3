/*
 * Pins down how DataUsageCalculator.getAppropriateDate maps a day, month and year (with a null
 * last argument) to the millisecond value of that local calendar date.
 */
package com.ixvirio.meter.controller.models;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUsageCalculatorTest {

	@Test
	public void appropriateDateStaysInTheMonthAndDayZeroIsTheMonthBefore() {
		// Day 31 of February 2024 is clamped to the 29th, the last day of that leap-year month.
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTimeInMillis(),
				DataUsageCalculator.getAppropriateDate(31, Calendar.FEBRUARY, 2024, null));
		// Day 0 gives the last day of the month before.
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 31).getTimeInMillis(),
				DataUsageCalculator.getAppropriateDate(0, Calendar.FEBRUARY, 2024, null));
		// Month -1 of 2024 rolls back to December 2023.
		assertEquals(new GregorianCalendar(2023, Calendar.DECEMBER, 31).getTimeInMillis(),
				DataUsageCalculator.getAppropriateDate(31, -1, 2024, null));
	}
}
