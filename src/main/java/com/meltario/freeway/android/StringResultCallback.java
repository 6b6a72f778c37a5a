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
    final String key;
    final String successTag;
    final String failTag;

    /**
     * Constructor
     * 
     * @param owner The branch manager.
     * @param logKey The key passed with each result.
     * @param successMessage Passed along when the URL is stored.
     * @param failMessage Passed along when the listener is notified.
     */
    StringResultCallback(BranchManager owner, String logKey,
            String successMessage, String failMessage) {
        this.manager = owner;
        this.key = logKey;
        this.successTag = successMessage;
        this.failTag = failMessage;
    }

    /**
     * Null or empty URLs are never stored, but the listener still gets every result, including
     * failures, with the URL exactly as received.
     */
    @Override
    public void a(String url, i error) {
        if ((error == null) && !TextUtils.isEmpty(url)) {
            this.manager.storeBranchUrl(this.key, this.successTag, url); 
        }
        // Runs after storing, so the listener is called once the URL has already been saved.
        this.manager.notifyUrlListener(this.key, this.failTag, url);
    }
}
