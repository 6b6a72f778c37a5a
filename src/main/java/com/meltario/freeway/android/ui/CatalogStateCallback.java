/*
 * Listens for catalog changes on behalf of WebViewOfferActivity and, on AVAILABLE or UI_UPDATE,
 * looks up the purchase for the activity's offer id in its offer repository. The view is redrawn
 * and marked updated only when WebViewOfferActivity.isPurchaseStateChanged reports a change.
 */
package com.meltario.freeway.android.ui;

import com.client.sdk.service.state.StateCallback;
import com.client.sdk.service.state.StateHolder;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.api.model.Purchase;

class CatalogStateCallback extends StateCallback<PurchaseManager.CatalogState> {

    final WebViewOfferActivity activity;

    CatalogStateCallback(WebViewOfferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCatalogState(StateHolder<PurchaseManager.CatalogState> state, Object... args) {

        // Refresh the offer view when the purchase state of this offer changed
        switch (state.getState()) {
            case AVAILABLE:
            case UI_UPDATE:
                Purchase purchase = activity.offerRepository
                        .getPurchase(activity.offerId);
                // A missing purchase leaves the activity's current purchase and view untouched.
                if (purchase != null) {
                    // The new purchase is stored even when its state has not changed, so the
                    // activity always holds the latest object.
                    activity.purchase = purchase;
                    if(WebViewOfferActivity.isPurchaseStateChanged(activity, purchase)){
                        activity.updateOfferView();
                        WebViewOfferActivity.setOfferUpdated(activity, true);
                    }
                }
                break;
            default:
                break;
        }

    }
}
