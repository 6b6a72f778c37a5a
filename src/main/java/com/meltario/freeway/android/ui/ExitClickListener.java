/*
 * Exit button of LauncherActivity's no-internet dialog; it finishes the activity without touching
 * any retry state.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogBuilder;

class ExitClickListener implements DialogBuilder.ClickListener {

    final LauncherActivity activity;

    ExitClickListener(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
