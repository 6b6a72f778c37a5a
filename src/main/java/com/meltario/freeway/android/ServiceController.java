/*
 * Single shared instance whose two handlers turn the SDK's VPN start and stop into showing or
 * clearing the status notification through NotificationHelper.
 */
package com.meltario.freeway.android;

import com.common.core.app.CoreApplication;

/**
 * Reacts to the VPN service of the SDK.
 */
public class ServiceController {
    private static final ServiceController instance = new ServiceController();

    public static ServiceController getInstance() {
        return instance;
    }

    /** The VPN is up, so data is sponsored: the status notification says so. */
    public void onServiceStarted() {
        // Takes the application context from CoreApplication, so no Activity has to be alive.
        NotificationHelper.getInstance(CoreApplication.getContext()).showNotification(true);
    }

    /** The VPN is down: the status notification goes. */
    public void onServiceStopped() {
        NotificationHelper.getInstance(CoreApplication.getContext()).clearNotification();
    }
}
