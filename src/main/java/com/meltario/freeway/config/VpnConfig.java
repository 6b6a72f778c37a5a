/*
 * Holds one process-wide flag for whether metadata was reported, volatile so every thread reads
 * the latest write, plus a check of the running SDK level.
 */
package com.meltario.freeway.config;

import android.os.Build;

public class VpnConfig {
    private static volatile boolean metaDataReported;

    public static boolean isMetaDataReported() {
        return metaDataReported;
    }

    public static void setMetaDataReported(boolean reported) {
        metaDataReported = reported;
    }

    /** Per-app VPN (allowed applications) exists from Android 5.0. */
    public static boolean isPerAppModeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
