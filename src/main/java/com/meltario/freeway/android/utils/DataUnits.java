/*
 * getBytesPerUnit returns 1024 × 1024 = 1,048,576, the factor that turns a byte count into credit
 * units.
 */
package com.meltario.freeway.android.utils;

/**
 * Referral credits are counted in megabytes of data.
 */
public final class DataUnits {

    private static final long BYTES_PER_MB = 1024L * 1024L;

    private DataUnits() {
    }

    public static long getBytesPerUnit() {
        return BYTES_PER_MB;
    }
}
