package com.meltario.freeway.android;

/**
 * Background thread that runs the app open handling of the branch manager.
 *
 */
class InitThread extends Thread {
    final BranchManager manager;
    /**
     * Constructor
     *
     * @param manager
     *            The branch manager.
     */
    InitThread(BranchManager manager) {
        this.manager = manager;
    }

    /**
     * Runs handleAppOpen on this thread only when started with start(); calling run() directly
     * stays on the caller's thread.
     */
    @Override
    public void run() {
        this.manager.handleAppOpen();
    }
}
