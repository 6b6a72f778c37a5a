/*
 * Fills the offer list for one tab. refresh picks the data source by tab type, shows the empty
 * view when there are no items, and hands the data to an adapter that is created on the first
 * refresh and reused after that.
 */
package com.meltario.freeway.android.offer.tabs;

import android.view.View;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.NearMe;
import com.meltario.freeway.android.NearMeManager;
import com.meltario.freeway.android.data.OfferItemListener;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.offer.roamfree.ui.adapter.OfferListAdapter;
import com.meltario.freeway.android.ui.fragments.OfferFragment;
import com.meltario.freeway.ui.R;

import java.util.List;
import java.util.Set;

public class RoamFreeOfferFragment extends OfferFragment implements OfferItemListener {

	public RoamFreeOfferFragment() {
		Logger.debug("RoamFreeOfferFragment", " Default OfferFragment constructor: ");
	}

	/**
	 * The index, tab type and first tab are passed unchanged to OfferFragment.
	 */
	public RoamFreeOfferFragment(int index, AppUtils.OfferTabType tabType, AppUtils.OfferTabType firstTab) {
		super(index, tabType, firstTab);
	}


	@Override
	protected void refresh() {
		// Each tab fills only one of purchases and nearMeItems, and only non-near-me tabs fill
		// ids; the rest reach the adapter as null.
		Set<Integer> ids = null;
		List<Subscription.Purchase> purchases = null;
		List<NearMe.Offer> nearMeItems = null;
		boolean isEmpty = true;

		if(recyclerView !=null) {
			// History tabs get a rounded single-item background and all other tabs a plain gray
			// one.
			if(tabType==AppUtils.OfferTabType.HISTORY) {
				recyclerView.setBackgroundResource(R.drawable.rounded_corner_for_single_item_view);
			}
			else recyclerView.setBackgroundColor(getResources().getColor(R.color.gray));
		}

		updateTabContent();

		if (tabType == AppUtils.OfferTabType.NEAR_ME) {
			nearMeItems = NearMeManager.getInstance().getNearMeOffers();
			isEmpty = nearMeItems.size() <= 0;
			emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		} else {
			ids = offerRepository.getSelectedIds();
			purchases = offerRepository.getPurchases(tabType);
			isEmpty = purchases.size() <= 0;
			emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		}

		// The first refresh builds the adapter, attaches it and registers this fragment as its
		// item listener; later refreshes only swap the data.
		if (adapter == null) {
			adapter = new OfferListAdapter(getActivity(), tabType, index);
			adapter.setItems(purchases, nearMeItems, ids);
			recyclerView.setAdapter(adapter);
			adapter.setListener(this);
		} else {
			adapter.setItems(purchases, nearMeItems, ids);
			adapter.refreshItems();
		}
	}
}
