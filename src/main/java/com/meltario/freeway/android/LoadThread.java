package com.meltario.freeway.android;

/**
 * Background thread that prunes the redeemed history of the branch manager.
 *
 */
class LoadThread extends Thread {
    final BranchManager manager;

    /**
     * Constructor
     *
     * @param manager
     *            The branch manager.
     */
    LoadThread(BranchManager manager) {
        this.manager = manager;
    }

    /**
     * Pruning happens on this thread once start() is called, not on the caller's.
     */
    @Override
    public void run() {
        this.manager.pruneRedeemedHistory();
    }
}
