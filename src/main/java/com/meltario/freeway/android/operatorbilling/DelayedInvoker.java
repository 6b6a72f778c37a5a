/*
 * Runnable that, when run, asks its OperatorPurchaseManager to upload the pending ids.
 */
package com.meltario.freeway.android.operatorbilling;

class DelayedInvoker implements Runnable {
    final OperatorPurchaseManager owner;
    DelayedInvoker(final OperatorPurchaseManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.uploadPendingIds();
    }
}
