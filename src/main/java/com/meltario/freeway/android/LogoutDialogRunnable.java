/*
 * When run, decides how a forced logout reaches the user, and each path ends at sign-in. It logs
 * out silently, shows an error dialog whose OK button hands off to LogoutDialogClickListener, or
 * launches sign-in directly when the current activity has no dialog builder. Each path sets the
 * finish broadcast flag before leaving the current activity; in the dialog path this happens only
 * once OK is pressed.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.res.Messages;

class LogoutDialogRunnable implements Runnable {
    final BaseFreewayApplication app;
    final boolean invalidHash;
    final Context context;
    final String message;

    LogoutDialogRunnable(BaseFreewayApplication app, boolean invalidHash, Context context, String message) {
        this.app = app;
        this.invalidHash = invalidHash;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        // The builder is read once from the current activity, and a null builder falls through to
        // the direct sign-in branch.
        DialogBuilder dialogBuilder = BaseFreewayApplication.currentActivity.dialogBuilder;
        // invalidHash is handleForcedLogout's flag. When true, no dialog is
        // shown, and the finish broadcast is re-enabled before signing in.
        if (invalidHash) {
            BaseFreewayApplication.finishBroadcastEnabled = true;
            app.logoutSilently(BaseFreewayApplication.currentActivity);
        } else if (dialogBuilder != null) {
            // The title and button text come from string resources through the stored context,
            // while the message is shown as given.
            dialogBuilder.showDialog(context.getResources().getString(Messages.StringKeys.dialog_heading_error),
                    message,
                    context.getResources().getString(Messages.StringKeys.dialog_button_text_ok),
                    new LogoutDialogClickListener(this, dialogBuilder),
                    null,
                    null,
                    505);
        } else {
            BaseFreewayApplication.finishBroadcastEnabled = true;
            app.launchSignIn(BaseFreewayApplication.currentActivity, AnalyticsEvent.LogoutReason.API);
        }
    }
}
