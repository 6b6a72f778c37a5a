/*
 * String ids for the app's notification channel group and channel.
 */
package com.meltario.freeway.android;

/**
 * Ids of the app's notification channels.
 */
public final class AppConstants {
    public static final String MAIN_CHANNEL_GROUP_ID = "freeway_main";
    public static final String NOTIFICATION_CHANNEL_ID = "freeway_notifications";

    private AppConstants() {
    }
}
