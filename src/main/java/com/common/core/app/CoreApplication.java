/*
 * Application subclass that saves its application context in a static field at startup, for code
 * that has no context of its own.
 */
package com.common.core.app;

import android.app.Application;
import android.content.Context;

public class CoreApplication extends Application {

    private static Context context;

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
