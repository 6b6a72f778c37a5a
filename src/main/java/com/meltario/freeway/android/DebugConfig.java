/*
 * Reports whether the running app's ApplicationInfo carries FLAG_DEBUGGABLE, reading the flags
 * through CoreApplication's context on each call.
 */
package com.meltario.freeway.android;

import android.content.pm.ApplicationInfo;

import com.common.core.app.CoreApplication;

/**
 * Whether this is a debuggable build.
 */
public final class DebugConfig {

    private DebugConfig() {
    }

    public static boolean isDebugBuild() {
        return (CoreApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
