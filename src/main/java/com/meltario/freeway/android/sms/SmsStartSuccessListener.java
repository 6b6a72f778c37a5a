/*
 * Logs that the SMS Retriever started; the code arrives later as a broadcast for
 * SmsBroadcastReceiver, and no helper state changes here.
 */
package com.meltario.freeway.android.sms;

import com.google.android.gms.tasks.OnSuccessListener;
import com.core.lib.util.Logger;

class SmsStartSuccessListener implements OnSuccessListener<Void> {
	final SmsRetrieverHelper helper;

    SmsStartSuccessListener(SmsRetrieverHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Logger.debug(SmsRetrieverHelper.logTag, "Successfully started sms retriever, expect broadcast intent");
    }
}
