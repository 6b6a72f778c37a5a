/*
 * Retry button of LauncherActivity's no-internet dialog 503: it dismisses that dialog, then runs
 * onVerified, which fetches the catalog when online or shows the dialog again.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogBuilder;

class RetryClickListener implements DialogBuilder.ClickListener {
    final LauncherActivity activity;

    RetryClickListener(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialogBuilder.dismissDialog(503);
        LauncherActivity.retryVerification(activity);
    }
}
