package com.meltario.freeway.android;

/**
 * Simple {@code Runnable} that runs the one-time initialisation of the
 * branch manager.
 * 
 */
class SyncRunnable implements Runnable {
    final BranchManager manager;

    /**
     * Constructor
     * 
     * @param manager The branch manager.
     */
    SyncRunnable(BranchManager manager) {
        this.manager = manager;
    }

    /**
     * Holds no state of its own; each run calls initOnce on the shared manager.
     */
    @Override
    public void run() {
        this.manager.initOnce();
    }
}
