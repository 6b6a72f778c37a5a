/*
 * Close button of LauncherActivity's server-error dialog: clears the pending-retry flag, then
 * finishes the activity.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogBuilder;

class DismissErrorClickListener implements DialogBuilder.ClickListener {

    final LauncherActivity activity;

    DismissErrorClickListener(LauncherActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View v) {
        activity.retryPending = false;
        activity.finish();
    }
}
