/*
 * Stores each app bar state change on the owning fragment and enables the fragment's tabs only
 * while the bar is fully expanded.
 */
package com.meltario.freeway.android.offer.tabs;

import android.support.design.widget.AppBarLayout;

import com.meltario.freeway.android.ui.fragments.AppBarStateListener;

class OfferAppBarListener extends OfferTabsFragment.AppBarCallback {
	final OfferTabsFragment offerFragment;

    OfferAppBarListener(OfferTabsFragment fragment) {
        // The qualified super call binds the inner AppBarCallback to this fragment as its
        // enclosing instance.
        fragment.super();
        this.offerFragment = fragment;
    }

    @Override
    public void onAppBarStateChanged(AppBarLayout appBarLayout, AppBarStateListener.State state) {
        offerFragment.appBarState = state;
        offerFragment.setTabsEnabled(state == AppBarStateListener.State.EXPANDED);
    }
}
