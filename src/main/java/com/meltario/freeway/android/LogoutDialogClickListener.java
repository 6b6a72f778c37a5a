/*
 * Handles the OK press on the logout error dialog that LogoutDialogRunnable shows. It re-enables
 * the finish broadcast and then sends the current activity to sign-in with the API logout reason.
 */
package com.meltario.freeway.android;

import android.view.View;

import com.meltario.freeway.android.analytics.AnalyticsEvent;

class LogoutDialogClickListener implements DialogBuilder.ClickListener {

    final LogoutDialogRunnable parent;
    final DialogBuilder dialog;

    LogoutDialogClickListener(LogoutDialogRunnable parent, DialogBuilder dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        BaseFreewayApplication.finishBroadcastEnabled = true;
        if (BrandConfig.isVietnamDataBrand()) {
            // Dismisses by the same dialog id that LogoutDialogRunnable passed to showDialog, and
            // does so only for this brand.
            dialog.dismissDialog(505);
        }
        parent.app.launchSignIn(BaseFreewayApplication.currentActivity, AnalyticsEvent.LogoutReason.API);
    }
}
