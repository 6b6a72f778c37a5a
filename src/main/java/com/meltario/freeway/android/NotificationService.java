/*
 * Wraps the system NotificationManager: show posts a notification under its id, and posting again
 * with the same id replaces the earlier one.
 */
package com.meltario.freeway.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationService {

    private final NotificationManager notificationManager;

    public NotificationService(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show(Notification notification, int id) {
        notificationManager.notify(id, notification);
    }
}
