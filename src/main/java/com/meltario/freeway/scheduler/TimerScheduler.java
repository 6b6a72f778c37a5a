/*
 * update ties the catalogue refresh to the login state: after logout PurchaseManager stops the
 * timer. For a logged-in user one message 900 is sent only when none is already queued, so
 * repeated calls never start a second chain. isScheduled reports the same queue check.
 */
package com.meltario.freeway.scheduler;

import android.content.Context;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PurchaseManager;

/**
 * The app's periodic work: the catalogue refresh timer (message 900 of PurchaseManager's message
 * center), which runs while a user is logged in.
 */
public final class TimerScheduler {

    private TimerScheduler() {
    }

    /** Starts the timer for a logged-in user when it is not running, and stops it after logout. */
    public static void update() {
        PurchaseManager catalog = ServiceLocator.get(PurchaseManager.class);
        if (!AppUtils.isLoggedIn()) {
            catalog.stopCatalogRefreshTimer();
        } else if (!catalog.messageCenter.getHandler().hasMessages(900)) {
            catalog.messageCenter.getHandler().sendEmptyMessage(900);
        }
    }

    public static boolean isScheduled(Context context) {
        return ServiceLocator.get(PurchaseManager.class).messageCenter.getHandler().hasMessages(900);
    }
}
