/*
 * Logs why starting the SMS Retriever failed; it changes no helper state, so canStartSmsRetriever
 * stays false as register left it.
 */
package com.meltario.freeway.android.sms;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.core.lib.util.Logger;

class SmsStartFailureListener implements OnFailureListener {
	final SmsRetrieverHelper helper;

    SmsStartFailureListener(SmsRetrieverHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Logger.debug(SmsRetrieverHelper.logTag, "Failed to start sms retriever, inspect Exception for more details");
        // Falls back to a fixed text when no exception object is given.
        Logger.debug(SmsRetrieverHelper.logTag, e != null ? e.getMessage() : "Exception object is null");
    }
}
