/*
 * Turns a broadcast into a single callback: each received intent, whatever its action or extras,
 * triggers onReceived on the listener given at construction.
 */
package com.meltario.freeway.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
    private final ReceiverListener listener;

    public CallbackReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes received broadcasts no-ops.
        if (listener != null) {
            listener.onReceived();
        }
    }

    public interface ReceiverListener{
        void onReceived();
    }


}
