/*
 * Periodic job scheduled by OfferCompletionTracker that starts a retry round through retryAll,
 * skipping the run while the network is unavailable.
 */
package com.meltario.freeway.android;

import com.core.lib.util.NetworkState;

class TrackerRetryTask implements Runnable {

    final OfferCompletionTracker tracker;

    TrackerRetryTask(OfferCompletionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        if (NetworkState.isAvailable()) {
            tracker.retryAll();
        }
    }
}
