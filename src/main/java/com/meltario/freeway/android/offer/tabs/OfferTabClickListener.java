/*
 * Routes clicks on the offer screen by view id: the counter opens top-up, the reward bar jumps to
 * the active tab, the pager containers are forwarded to the hosting activity, and any other view
 * counts as a tab. Tab clicks are ignored while tabSwitchDisabled is set. Otherwise the chosen tab
 * type is mapped to a pager position.
 */
package com.meltario.freeway.android.offer.tabs;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.ui.TopUpActivity;
import com.meltario.freeway.android.ui.UiState;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.freeway.ui.R;

class OfferTabClickListener implements View.OnClickListener {
	final OfferTabsFragment offerFragment;

    OfferTabClickListener(OfferTabsFragment fragment) {
        this.offerFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int res = v.getId();

        if (res == R.id.counter_container) {
            Intent i = new Intent(offerFragment.getActivity(), TopUpActivity.class);
            offerFragment.startActivity(i);
        } else if (res == R.id.reward_status_bar) {
            offerFragment.selectedTab = AppUtils.OfferTabType.ACTIVE;
            // indexOf returns -1 when the tab is absent. For example, with tabs [EXPLORE, NEAR_ME]
            // and ACTIVE selected it gives -1, so the pager goes to page 0.
            offerFragment.viewPager.setCurrentItem(offerFragment.tabs.indexOf(offerFragment.selectedTab) != -1 ? offerFragment.tabs.indexOf(offerFragment.selectedTab) : 0);
        } else if (res == R.id.upper_view_pager_container || res == R.id.bottom_view_pager_container) {
            // The cast requires the hosting activity to implement UiState, and getActivity is null
            // once the fragment is detached, hence the check.
            UiState activity = (UiState) offerFragment.getActivity();
            if (activity != null) {
                activity.onPagerContainerClicked();
            }
        } else {
            if (!offerFragment.tabSwitchDisabled) {
                if (v.equals(offerFragment.exploreTab)) {
                    offerFragment.selectedTab = AppUtils.OfferTabType.EXPLORE;
                } else if (v.equals(offerFragment.nearMeTab)) {
                    offerFragment.selectedTab = AppUtils.OfferTabType.NEAR_ME;
                } else if (v.equals(offerFragment.dataPacksTab)) {
                    // Data packs open in a separate web view screen and leave selectedTab
                    // unchanged, so the pager call below re-selects the current tab.
                    Intent i = new Intent(offerFragment.getActivity(), WebViewActivity.class);
                    i.putExtra("com.meltario.freeway.android.extra.url", "http://roam.telco.example");
                    i.putExtra("type", NotificationModel.Category.DATA_PACKS.getValue());
                    i.putExtra("com.meltario.freeway.android.extra.type", AppUtils.getString(R.string.data_packs));
                    i.putExtra("shouldFinishOnBack", true);
                    offerFragment.startActivity(i);
                } else {
                    // Any other view defaults to the explore tab.
                    offerFragment.selectedTab = AppUtils.OfferTabType.EXPLORE;
                }

                offerFragment.viewPager.setCurrentItem(offerFragment.tabs.indexOf(offerFragment.selectedTab) != -1 ? offerFragment.tabs.indexOf(offerFragment.selectedTab) : 0);
            }
        }
    }
}
