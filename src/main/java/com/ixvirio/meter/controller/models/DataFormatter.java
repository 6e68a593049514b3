package com.ixvirio.meter.controller.models;

import java.util.Locale;

public final class DataFormatter {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    private DataFormatter() {}

    /**
     * Bytes in the largest unit that keeps the value at 1 or more, e.g. 512 gives "512 B" and
     * 1572864 gives "1.50 MB".
     */
    public static String getHumanReadableTrafficUsage(final long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
