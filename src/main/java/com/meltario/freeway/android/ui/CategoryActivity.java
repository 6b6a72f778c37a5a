/*
 * Builds on UiState, so everything here runs after super.onCreate has filled catalogManager and
 * preferences. The VPN check has two entry points. One is a direct call on first creation. The
 * other is vpnCallback, which the catalogue's state holder reaches only between onResume and
 * onPause. Both go through startVpnForActiveOffers, so the active-offer and VPN-state test lives
 * in one place.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.client.sdk.service.state.StateCallback;
import com.client.sdk.service.state.StateHolder;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.offer.tabs.OfferTabsFragment;
import com.meltario.freeway.android.vpn.ui.VpnApiHandler;
import com.meltario.vpn.api.VpnManager;
import com.meltario.vpn.api.VpnState;

/**
 * The offers screen (action com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet): the
 * offer tabs over the catalogue PurchaseManager holds. Opened for one offer (extra campaignId, from
 * a notification or an offer link), it opens that offer's page too. When it opens, and when the
 * catalogue it shows arrives or changes, it starts the VPN wizard if an offer is active and the VPN
 * is down. Its invite banner opens the friend invitation pages.
 */
public class CategoryActivity extends UiState {

    /**
     * Reacts only to AVAILABLE and UI_UPDATE, so any other catalogue state never starts the
     * wizard.
     */
    private final StateCallback<PurchaseManager.CatalogState> vpnCallback = new StateCallback<PurchaseManager.CatalogState>() {
        @Override
        public void onCatalogState(StateHolder<PurchaseManager.CatalogState> state, Object... args) {
            if (state.getState() == PurchaseManager.CatalogState.AVAILABLE || state.getState() == PurchaseManager.CatalogState.UI_UPDATE) {
                startVpnForActiveOffers();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, such as after rotation: the fragment manager restores
        // OfferTabsFragment itself, and the offer page and VPN check are not repeated.
        if (savedInstanceState == null) {
            // The activity has no layout of its own, so the fragment is placed straight into the
            // window's content view.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new OfferTabsFragment()).commit();
            // A missing extra reads as 0, which the check below treats as no offer.
            int campaignId = getIntent().getIntExtra("campaignId", 0);
            if (campaignId > 0) {
                startActivity(new Intent(this, WebViewOfferActivity.class).putExtra(WebViewOfferActivity.EXTRA_OFFER_ID, campaignId));
            }
            startVpnForActiveOffers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        catalogManager.catalogState.register(vpnCallback);
    }

    @Override
    protected void onPause() {
        catalogManager.catalogState.unregister(vpnCallback);
        super.onPause();
    }

    private void startVpnForActiveOffers() {
        // Both must hold. With no active offer, or with the VPN in any state but IDLE, nothing
        // happens.
        if (!catalogManager.getPurchases(AppUtils.OfferTabType.ACTIVE).isEmpty() && VpnManager.getState() == VpnState.IDLE) {
            VpnApiHandler.getInstance().startVpnConsent(this, preferences);
        }
    }

    @Override
    public void onPagerContainerClicked() {
        startActivity(new Intent(this, FriendInvitationActivity.class));
    }
}
