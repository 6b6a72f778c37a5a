/*
 * Small I/O helpers: closing a stream without throwing, and finding or making the app's external
 * log folder.
 */
package com.common.lib.util;

import android.content.Context;

import com.common.core.app.CoreApplication;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            // A failing close is ignored, so cleanup in a finally block never hides the first
            // error.
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** The app's "logs" folder on external storage, or null when that storage is unavailable. */
    public static String getLogDirectory() {
        Context context = CoreApplication.getContext();
        File dir = context != null ? context.getExternalFilesDir("logs") : null;
        // mkdirs runs only when the folder is missing; if it cannot be made, the result is null.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir.getAbsolutePath() : null;
    }
}
