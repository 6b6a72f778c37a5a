/*
 * Forwards every catalog state change to LauncherActivity.handleCatalogState, which decides
 * whether to move on, retry or ask for location; the extra args are dropped.
 */
package com.meltario.freeway.android.ui;

import com.client.sdk.service.state.StateCallback;
import com.client.sdk.service.state.StateHolder;
import com.meltario.freeway.android.PurchaseManager;

class LauncherCatalogCallback extends StateCallback<PurchaseManager.CatalogState> {
    
    final LauncherActivity activity;

    LauncherCatalogCallback(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCatalogState(StateHolder<PurchaseManager.CatalogState> state, Object... args) {
        activity.handleCatalogState(state);
    }
}
