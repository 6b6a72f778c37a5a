/*
 * Turns a pager selection into a tab change: the position picks the tab from the fragment's tabs
 * list, then that tab is shown and the tab row is refreshed.
 */
package com.meltario.freeway.android.offer.tabs;

import android.support.v4.view.ViewPager;

class OfferPageSelectedListener implements ViewPager.OnPageChangeListener {
	final OfferTabsFragment offerFragment;

    OfferPageSelectedListener(OfferTabsFragment fragment) {
        this.offerFragment = fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // The position must be a valid index into tabs, so the pager pages and the tabs list share
        // one order.
        offerFragment.selectedTab = offerFragment.tabs.get(position);
        offerFragment.showTab(offerFragment.selectedTab);
        offerFragment.updateTabs(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //do nothing
    }
}
