/*
 * Listener that SubscriptionVerifier registers with the PurchaseManager; it holds the verifier and
 * does nothing when the state changes.
 */
package com.meltario.freeway.android.operatorbilling;

import com.meltario.freeway.android.PurchaseManager;

class SubscriptionStateListener implements PurchaseManager.PurchaseManagerListener {

    final SubscriptionVerifier owner;

    SubscriptionStateListener(SubscriptionVerifier owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(boolean status) {
    }
}
