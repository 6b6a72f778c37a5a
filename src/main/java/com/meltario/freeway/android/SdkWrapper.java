/*
 * Holds two flags and the SIM operator seen at the last start. init and start run the given
 * callback synchronously, before they return. Both callbacks hold an Authenticator, and start
 * records the operator first, so a later isCachedOperatorSame compares against that start.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.common.core.app.CoreApplication;

/**
 * Lifecycle state of the free-data SDK. reset drops it; init and start report to their callbacks,
 * so the caller goes on once the SDK is up.
 */
public class SdkWrapper {

    private boolean initialized;
    private boolean enabled;
    /**
     * Null until start first runs in this process; after that, whatever simOperator returned at
     * the most recent start.
     */
    private String cachedOperator;

    public boolean isInitialized() {
        return initialized;
    }

    /** The SIM's operator is the one the SDK last started with, or it has not started in this run. */
    public boolean isCachedOperatorSame() {
        return cachedOperator == null || cachedOperator.equals(simOperator());
    }

    public void reset() {
        initialized = false;
        enabled = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void init(SdkInitCallback callback) {
        // The flag is set before the callback, so code the callback runs already sees
        // isInitialized as true.
        initialized = true;
        callback.onInitialized();
    }

    public void start(SdkStartCallback callback, boolean enable) {
        if (enable) {
            // With enable false the flag keeps its value instead of being cleared; only reset or
            // setEnabled(false) clears it.
            enabled = true;
        }
        cachedOperator = simOperator();
        callback.onStarted();
    }

    /** Opens the offers screen, for a brand whose sign-in ends once the SDK is up. */
    public void startNextActivity() {
        Context context = CoreApplication.getContext();
        context.startActivity(new Intent("com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet")
                .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static String simOperator() {
        TelephonyManager tm = (TelephonyManager) CoreApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // String.valueOf turns a null operator into the text "null", so this method never returns
        // null.
        return tm == null ? "" : String.valueOf(tm.getSimOperator());
    }
}
