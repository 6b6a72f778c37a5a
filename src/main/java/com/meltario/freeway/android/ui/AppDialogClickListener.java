package com.meltario.freeway.android.ui;

import android.content.DialogInterface;

import com.meltario.freeway.android.BaseFreewayApplication;

class AppDialogClickListener implements DialogInterface.OnClickListener {
    final UiState activity;

    AppDialogClickListener(UiState activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button logs out and closes; which button was pressed is ignored. The application
        // must be BaseFreewayApplication.
        BaseFreewayApplication app = (BaseFreewayApplication) activity.getApplication();
        app.finishAndLogout(activity);
    }
}
