/*
 * Every public method builds a fresh SimpleDateFormat through formatter, because that class is not
 * thread-safe and no instance is shared. Locale.US keeps day names, month names and digits the
 * same on every device.
 */
package com.meltario.freeway.android.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Server times are exchanged as text in a given pattern, in UTC or in the device's time zone.
 */
public final class DateUtils {

    private DateUtils() {
    }

    private static SimpleDateFormat formatter(String pattern, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        return format;
    }

    /**
     * Formats a time given in epoch seconds (inSeconds) or milliseconds.
     */
    public static String format(long time, String pattern, boolean inSeconds, boolean utc) {
        // With inSeconds the value is scaled to milliseconds: 1500 seconds becomes Date(1500000).
        return formatter(pattern, utc).format(new Date(inSeconds ? time * 1000L : time));
    }

    /**
     * Returns the time in epoch milliseconds, or 0 when the text is empty or does not match.
     */
    public static long parseDateTime(String dateTime, String pattern, boolean utc) {
        if (TextUtils.isEmpty(dateTime)) {
            return 0;
        }
        try {
            // parse accepts text that starts with a match and ignores what follows, so trailing
            // characters do not make it return 0.
            return formatter(pattern, utc).parse(dateTime).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The time, in epoch milliseconds, the given number of days before now.
     */
    public static long getDaysAgoMillis(int days) {
        // For 2 days this subtracts 172,800,000 ms from now; a negative count gives a time in the
        // future.
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }
}
