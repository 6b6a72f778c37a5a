/*
 * Reports whether the missing-connection check may be skipped, which is exactly when debug
 * settings are enabled.
 */
package com.common.base.util;

import com.meltario.freeway.android.DebugSettings;

/**
 * In development builds the launcher goes on loading without a detected data connection.
 */
public final class ConnectivityOverride {

    private ConnectivityOverride() {
    }

    public static boolean isEnabled() {
        return DebugSettings.isDebugEnabled();
    }
}
