/*
 * One reaction, onVpnNotStarted, which gets NotificationHelper through CoreApplication's context
 * and passes false to showNotification.
 */
package com.meltario.freeway.backgroundtask;

import com.common.core.app.CoreApplication;
import com.meltario.freeway.android.NotificationHelper;

/**
 * Background reactions to the VPN's outcome.
 */
public class BackgroundTaskHandler {

    /** The VPN was refused or could not start, so data is not sponsored: the status notification says so. */
    public void onVpnNotStarted() {
        NotificationHelper.getInstance(CoreApplication.getContext()).showNotification(false);
    }
}
