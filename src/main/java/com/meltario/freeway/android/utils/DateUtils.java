package com.meltario.freeway.android.utils;

import java.util.concurrent.TimeUnit;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The time, in epoch milliseconds, the given number of days before now.
     */
    public static long getDaysAgoMillis(int days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }
}
