package com.ixvirio.meter.controller.models;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.ixvirio.meter.controller.Period;
import com.ixvirio.meter.controller.db.MobileTrafficTable;
import com.ixvirio.meter.controller.db.PreferencesResolver;
import com.ixvirio.meter.controller.db.TrafficTable;
import com.ixvirio.meter.controller.db.WifiTrafficTable;

import java.util.Calendar;

/**
 * Sums the Wi-Fi and mobile traffic the provider holds, in total and for a period.
 */
public final class DataUsageCalculator {

    public enum CalculationPlan {
        TOTALS
    }

    private static DataUsageCalculator instance;

    private long originalWifiBytes;
    private long originalTotalMobileBytes;
    private long wifiBytes;
    private long mobileBytes;
    private long periodStart;

    private DataUsageCalculator() {}

    public static synchronized DataUsageCalculator getInstance() {
        if (instance == null) {
            instance = new DataUsageCalculator();
        }
        return instance;
    }

    /**
     * Reads the all-time totals and, for a period ordinal of 0 or more, the totals since that
     * period's start. With -1 the period totals are the all-time ones.
     */
    public synchronized void recalculate(final ContentResolver cr, final CalculationPlan plan,
            final int period) {
        originalWifiBytes = queryTotal(cr, new WifiTrafficTable(), "totalSuffix", null);
        originalTotalMobileBytes = queryTotal(cr, new MobileTrafficTable(), "totalSuffix", null);
        wifiBytes = originalWifiBytes;
        mobileBytes = originalTotalMobileBytes;
        periodStart = 0;
        if (period < 0) {
            return;
        }
        Period p = Period.values()[period];
        if (p == Period.BILLING_CYCLE) {
            periodStart = getCycleStart(cr);
        } else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, 1 - p.getDays());
            periodStart = getAppropriateDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH),
                    c.get(Calendar.YEAR), c);
        }
        if (p == Period.BILLING_CYCLE && "dataPlanTypeAsYouGo".equals(
                PreferencesResolver.getString(cr, "com.ixvirio.meter.pref.dataplantype", null))) {
            // A pay-as-you-go cycle counts from the totals stored when the plan was set
            wifiBytes -= PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.startdumpwifi", 0);
            mobileBytes -= PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.startdumpmobile", 0);
        } else {
            String[] args = new String[] { String.valueOf(periodStart) };
            wifiBytes = queryTotal(cr, new WifiTrafficTable(), "totalAfterDateSuffix", args);
            mobileBytes = queryTotal(cr, new MobileTrafficTable(), "totalAfterDateSuffix", args);
        }
        // Data the user entered as already used counts in the cycle until it expires
        if (p == Period.BILLING_CYCLE && PreferencesResolver.getLong(cr,
                "com.ixvirio.meter.pref.dataplanusedexpires", -1) > System.currentTimeMillis()) {
            mobileBytes += PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.dataplanused", 0);
        }
    }

    private static long queryTotal(final ContentResolver cr, final TrafficTable table,
            final String suffix, final String[] selectionArgs) {
        Cursor c = null;
        try {
            c = cr.query(Uri.withAppendedPath(table.getContentUri(), suffix), null, null,
                    selectionArgs, null);
            return (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
        } finally {
            PreferencesResolver.closeCursorSafely(c);
        }
    }

    /**
     * Start of the current billing cycle: the plan's start date for pay-as-you-go, otherwise the
     * latest first billing day (the 1st without a plan).
     */
    public static long getCycleStart(final ContentResolver cr) {
        final String type = PreferencesResolver.getString(cr, "com.ixvirio.meter.pref.dataplantype",
                null);
        if ("dataPlanTypeAsYouGo".equals(type)) {
            return PreferencesResolver.getLong(cr, "com.ixvirio.meter.pref.dataplanstartdate", 0);
        }
        final int firstDay = "dataPlanTypeMonthly".equals(type)
                ? PreferencesResolver.getInt(cr, "com.ixvirio.meter.pref.dataplanfirstday", 1) : 1;
        Calendar c = Calendar.getInstance();
        final int month = c.get(Calendar.MONTH);
        final int year = c.get(Calendar.YEAR);
        long start = getAppropriateDate(firstDay, month, year, null);
        if (start > System.currentTimeMillis()) {
            // Not reached yet this month: the cycle began last month (month -1 is last December)
            start = getAppropriateDate(firstDay, month - 1, year, null);
        }
        return start;
    }

    /**
     * Midnight of the given day. A day past the end of the month falls on its last day (the 31st
     * of February is the 28th or 29th), and day 0 is the last day of the month before.
     *
     * @param calendar reused if not null
     */
    public static long getAppropriateDate(final int day, final int month, final int year,
            final Calendar calendar) {
        Calendar c = calendar != null ? calendar : Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c.getTimeInMillis();
    }

    public long getOriginalWifiBytes() {
        return originalWifiBytes;
    }

    public long getOriginalTotalMobileBytes() {
        return originalTotalMobileBytes;
    }

    public long getWifiBytes() {
        return wifiBytes;
    }

    public long getMobileBytes() {
        return mobileBytes;
    }

    public long getPeriodStart() {
        return periodStart;
    }
}
