package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.meltario.freeway.android.offer.tabs.OfferTabsFragment;

/**
 * The offers screen (action com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet): the
 * offer tabs over the catalogue PurchaseManager holds. Opened for one offer (extra campaignId, from
 * a notification or an offer link), it opens that offer's page too. Its invite banner opens the
 * friend invitation pages.
 */
public class CategoryActivity extends UiState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new OfferTabsFragment()).commit();
            int campaignId = getIntent().getIntExtra("campaignId", 0);
            if (campaignId > 0) {
                startActivity(new Intent(this, WebViewOfferActivity.class).putExtra(WebViewOfferActivity.EXTRA_OFFER_ID, campaignId));
            }
        }
    }

    @Override
    public void onPagerContainerClicked() {
        startActivity(new Intent(this, FriendInvitationActivity.class));
    }
}
