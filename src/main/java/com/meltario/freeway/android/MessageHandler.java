package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;

/**
 * Internal class to handle message query
 *
 */
class MessageHandler implements Handler.Callback {
    final PurchaseManager owner;

    MessageHandler(PurchaseManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only code 900 is acted on; all other codes are ignored here.
        switch (msg.what) {
            // message code that triggers a query of the messages
            case 900:
                owner.messageCenter.queryMessages();
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, for every message.
        return false;
    }
}
