/*
 * Broadcast receiver that finishes the UiState it was built with when an intent arrives with
 * exactly the fixed finish action; intents with any other action are ignored.
 */
package com.meltario.freeway.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishSelfReceiver extends BroadcastReceiver {
    final UiState activity;

    FinishSelfReceiver(UiState activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.meltario.freeway.android.action.finish.self_freeway_2.0.zronet".equals(intent.getAction())) {
            activity.finish();
        }
    }
}
