/*
 * Mirrors view pager events onto the owning fragment: a page selection updates its current page,
 * and the scroll state decides whether its tabs respond.
 */
package com.meltario.freeway.android.offer.tabs;

import android.support.v4.view.ViewPager;

class OfferPageChangeListener implements ViewPager.OnPageChangeListener {
	final OfferTabsFragment offerFragment;

    OfferPageChangeListener(OfferTabsFragment fragment) {
        this.offerFragment = fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //do nothing
    }

    @Override
    public void onPageSelected(int position) {
        offerFragment.setCurrentPage(position);

        // Stored before onPageChanged runs, which is passed the field just written.
        offerFragment.currentPage = position;
        offerFragment.onPageChanged(offerFragment.currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging or settling disables the tabs; they are enabled again only once the pager is
        // idle.
        offerFragment.setTabsEnabled(state == ViewPager.SCROLL_STATE_IDLE);
    }
}
