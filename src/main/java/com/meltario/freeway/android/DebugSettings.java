/*
 * Reads the is_development boolean resource on every call, so the answer follows the resource
 * values packaged with the build.
 */
package com.meltario.freeway.android;

import com.common.core.app.CoreApplication;
import com.meltario.freeway.base.R;

/**
 * Debug output (extra logs, debug toasts) is on in development builds only.
 */
public final class DebugSettings {

    private DebugSettings() {
    }

    public static boolean isDebugEnabled() {
        return CoreApplication.getContext().getResources().getBoolean(R.bool.is_development);
    }
}
