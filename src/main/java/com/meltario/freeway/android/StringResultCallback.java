package com.meltario.freeway.android;

import a.a.b.e;
import a.a.b.i;

import android.text.TextUtils;

/**
 * Callback for a Branch URL result. A non-empty URL received without error is
 * stored, and the URL listener is always notified.
 * 
 */
class StringResultCallback implements e.b_2 {
    final BranchManager manager;
    final String messageId;
    final String refKey;
    final String accountNumber;

    /**
     * Constructor
     * 
     * @param owner The branch manager.
     * @param messageId The key passed with each result.
     * @param refKey Passed along when the URL is stored.
     * @param accountNumber Passed along when the listener is notified.
     */
    StringResultCallback(BranchManager owner, String messageId,
            String refKey, String accountNumber) {
        this.manager = owner;
        this.messageId = messageId;
        this.refKey = refKey;
        this.accountNumber = accountNumber;
    }

    /**
     * Null or empty URLs are never stored, but the listener still gets every result, including
     * failures, with the URL exactly as received.
     */
    @Override
    public void a(String url, i error) {
        if ((error == null) && !TextUtils.isEmpty(url)) {
            this.manager.storeBranchUrl(this.messageId, this.refKey, url); 
        }
        // Runs after storing, so the listener is called once the URL has already been saved.
        this.manager.notifyUrlListener(this.messageId, this.accountNumber, url);
    }
}
