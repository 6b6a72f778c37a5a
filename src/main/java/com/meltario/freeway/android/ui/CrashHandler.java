/*
 * Chains onto the handler that was installed before it. It logs the exception, tries to show the
 * crash notice from the application context, and then passes the same thread and exception on
 * whenever a previous handler exists.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.backgroundtask.ForceCloseDialogActivity;

/**
 * On an uncaught exception it opens the crash notice (ForceCloseDialogActivity), then hands the
 * exception on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = LogTag.create(LogTag.Module.COMMON_UI, "CrashHandler");

    private final BaseFreewayApplication app;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(BaseFreewayApplication app, Thread.UncaughtExceptionHandler previous) {
        this.app = app;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.error(TAG, "Uncaught exception in " + thread.getName());
        Logger.error(throwable);
        try {
            Intent intent = new Intent(app, ForceCloseDialogActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context such as the
            // application; CLEAR_TASK drops the rest of that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
