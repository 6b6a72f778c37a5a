/*
 * Runnable that sets WebViewOfferActivity's retry count back to 0 and clears its retrying flag
 * when run.
 */
package com.meltario.freeway.android.ui;

class ResetStateRunnable implements Runnable {
    final WebViewOfferActivity activity;

    ResetStateRunnable(WebViewOfferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.retryCount = 0;
        activity.retrying = false;
    }
}
