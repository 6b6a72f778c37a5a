/*
 * Implemented by the app, so that VpnManager.connect can hand off the consent screen and report
 * when the service is up.
 */
package com.meltario.vpn.api;

import android.app.Activity;
import android.content.Intent;

public interface VpnConnectCallback {
    /** The system consent screen must be shown: start the intent for a result with the request code. */
    void onConsentRequired(Intent intent, Activity activity, int requestCode);

    /**
     * VpnManager calls this once, on the first service start after connect, and then drops the
     * callback.
     */
    void onConnectFinished();
}
