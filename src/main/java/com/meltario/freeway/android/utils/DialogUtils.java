/*
 * Builds an intent for the given action, limited to this app's package and carrying the url extra,
 * and wraps it in a PendingIntent. That PendingIntent becomes the tap action of a notification on
 * the app's channel. The same id, 527, is both the request code and the notification id, so each
 * call replaces the notification already shown. Through FLAG_UPDATE_CURRENT it also replaces the
 * extras of the pending intent.
 */
package com.meltario.freeway.android.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.meltario.freeway.android.AppConstants;
import com.meltario.freeway.android.AppUtils;

/**
 * Shows a message while no screen of the app is in front: it is posted as a notification whose
 * tap starts the given action, carrying the url.
 */
public final class DialogUtils {

    private static final int NOTIFICATION_ID = 527;

    private DialogUtils() {
    }

    public static void showDialog(Context context, String url, String title, String message, String action,
                                  boolean autoCancel) {
        Intent intent = new Intent(action);
        // Setting the package stops the implicit action from resolving to another app's activity.
        intent.setPackage(context.getPackageName());
        intent.putExtra("url", url);
        // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP finishes
        // activities above an existing instance of the target instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE stops whoever fires the PendingIntent from altering its intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // BigTextStyle lets a long message expand beyond one line; autoCancel decides whether a
        // tap removes the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(AppUtils.getNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is shown and no error is raised.
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
