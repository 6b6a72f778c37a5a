/*
 * Keeps one ongoing notification that shows whether the current state is sponsored or not. It uses
 * a fixed notification id, so each new show replaces the previous one and clear removes it. The
 * helper is a lazily created singleton, and each getInstance call overwrites the shared static
 * context that showNotification later uses. The manager and content intent are created on the
 * first show, so a clear before any show only resets the flag.
 */
package com.meltario.freeway.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.meltario.freeway.res.R;

public class NotificationHelper {

    private static Context context;
    private static NotificationHelper instance;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    /**
     * Fixed id shared by notify and cancel so the same notification is replaced or removed.
     */
    private int notificationId = 123456;
    /**
     * Last state shown. It starts true and clear resets it to true, so the first non-sponsored
     * show after a clear is not skipped.
     */
    private boolean sponsored = true;

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance(Context pContext) {

        context = pContext;
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public void clearNotification() {

        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        sponsored = true;
    }

    public void showNotification(boolean isSponsored) {

        // Sponsored is always redrawn; non-sponsored only when it differs from the last state.
        // Trace: show(true) then show(false) draws the gray one, and a second show(false) does
        // nothing.
        if (sponsored != isSponsored || isSponsored) {

            sponsored = isSponsored;
            if (notificationManager == null) {
                Intent intent = new Intent();
                // Empty intent; the current time, truncated to int, is passed as the request code.
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            } else {
                // The old notification is cancelled before the new one is posted under the same
                // id.
                notificationManager.cancel(notificationId);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.NOTIFICATION_CHANNEL_ID);
            // Orange icon and sponsored title when sponsored, gray and non-sponsored otherwise;
            // marked ongoing and not auto-cancelled, so the user cannot swipe it away or dismiss
            // it by tapping.
            builder.setSmallIcon(isSponsored ? R.drawable.sponsored_orange : R.drawable.sponsored_gray)
                    .setContentTitle(isSponsored ? context.getResources().getString(R.string.sponsored) : context.getResources().getString(R.string.non_sponsored))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true);

            notificationManager.notify(notificationId, builder.build());
        }
    }
}
