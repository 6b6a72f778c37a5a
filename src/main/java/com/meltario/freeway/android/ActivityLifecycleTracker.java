/*
 * Activity lifecycle listener that feeds two facts into BaseFreewayApplication: which UiState
 * screen is current and whether any activity is started. It receives events only once registered
 * with the application, and all its state changes happen inside those callbacks.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.meltario.freeway.android.ui.UiState;

/**
 * Keeps BaseFreewayApplication.currentActivity on the screen last resumed, and the app's started
 * flag true while any activity is started.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    final BaseFreewayApplication app;
    /**
     * Counts started but not yet stopped activities. Example: A starts (1), B starts (2), A stops
     * (1, still started), B stops (0, started becomes false).
     */
    private int startedCount;

    ActivityLifecycleTracker(BaseFreewayApplication app) {
        this.app = app;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        app.started = ++startedCount > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Screens that are not UiState leave the previous current activity in place.
        if (activity instanceof UiState) {
            BaseFreewayApplication.setCurrentActivity((UiState) activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        app.started = --startedCount > 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed screen is still current, so a newer screen is not
        // dropped.
        if (BaseFreewayApplication.currentActivity == activity) {
            BaseFreewayApplication.setCurrentActivity(null);
        }
    }
}
