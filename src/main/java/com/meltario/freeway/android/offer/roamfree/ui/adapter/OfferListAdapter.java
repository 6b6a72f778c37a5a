/*
 * Binds one offer tab's rows in a RecyclerView. The owner passes data through setItems and then
 * calls refreshItems, because setItems alone does not notify the view. When a near-me list is
 * present, both the row count and each row come from it and the purchases are ignored. Otherwise
 * the purchase list is shown, with status text chosen by statusOf from the tab type and the
 * selected ids. A tap on a row sends that row's campaign id to the listener, if one is set.
 */
package com.meltario.freeway.android.offer.roamfree.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.NearMe;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.data.OfferItemListener;
import com.meltario.freeway.ui.R;

import java.util.List;
import java.util.Set;

/**
 * One offer tab's list: either near-me places or the tab's purchases. Purchases whose id is among
 * the selected ids are shown as active.
 */
public class OfferListAdapter extends RecyclerView.Adapter<OfferListAdapter.OfferHolder> {

    private static final String TAG = LogTag.create(LogTag.Module.COMMON_UI, "OfferListAdapter");

    private final Activity activity;
    private final AppUtils.OfferTabType tabType;
    /**
     * Used only in the debug log, to tell the pages apart.
     */
    private final int index;
    private List<Subscription.Purchase> purchases;
    private List<NearMe.Offer> nearMeOffers;
    private Set<Integer> selectedIds;
    private OfferItemListener listener;

    public OfferListAdapter(Activity activity, AppUtils.OfferTabType tabType, int index) {
        this.activity = activity;
        this.tabType = tabType;
        this.index = index;
    }

    /** Either list may be null; near-me offers are shown when given. */
    public void setItems(List<Subscription.Purchase> purchases, List<NearMe.Offer> nearMeOffers, Set<Integer> selectedIds) {
        this.purchases = purchases;
        this.nearMeOffers = nearMeOffers;
        this.selectedIds = selectedIds;
    }

    public void setListener(OfferItemListener listener) {
        this.listener = listener;
    }

    public void refreshItems() {
        Logger.debug(TAG, "page " + index + " (" + tabType + ") shows " + getItemCount() + " items");
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A non-null near-me list wins even when it is empty, so an empty near-me list shows zero
        // rows rather than the purchases.
        if (nearMeOffers != null) {
            return nearMeOffers.size();
        }
        // With both lists null there are 0 rows, so onBindViewHolder is never reached without
        // data.
        return purchases != null ? purchases.size() : 0;
    }

    @Override
    public OfferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OfferHolder(LayoutInflater.from(activity).inflate(R.layout.item_offer, parent, false));
    }

    @Override
    public void onBindViewHolder(OfferHolder holder, int position) {
        // Final so the click listener can capture it. The id is fixed at bind time, so taps follow
        // changed data only after a rebind through refreshItems.
        final int campaignId;
        if (nearMeOffers != null) {
            NearMe.Offer offer = nearMeOffers.get(position);
            campaignId = offer.getCampaignId();
            holder.name.setText(offer.getName());
            holder.status.setText(activity.getString(R.string.near_me_distance, offer.getAddress(), offer.getDistance() / 1000));
        } else {
            Subscription.Purchase purchase = purchases.get(position);
            campaignId = purchase.getCampaignId();
            holder.name.setText(purchase.getOfferName());
            holder.status.setText(statusOf(purchase));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so a listener set after binding still receives
                // clicks.
                if (listener != null) {
                    listener.onOfferClicked(campaignId);
                }
            }
        });
    }

    private String statusOf(Subscription.Purchase purchase) {
        // History rows ignore selection. An entry whose completedOn is null or empty reads as
        // expired; an entry with a value reads as completed.
        if (tabType == AppUtils.OfferTabType.HISTORY) {
            return activity.getString(TextUtils.isEmpty(purchase.getCompletedOn()) ? R.string.offer_status_expired : R.string.offer_status_completed);
        }
        // On other tabs a selected campaign id wins. After that, an entry without a plan reads as
        // free, and one with a plan shows the plan's price text unchanged, such as "4.99".
        if (selectedIds != null && selectedIds.contains(purchase.getCampaignId())) {
            return activity.getString(R.string.offer_status_active);
        }
        return purchase.getPlan() == null ? activity.getString(R.string.offer_status_free) : purchase.getPlan().price;
    }

    static class OfferHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;

        OfferHolder(View view) {
            super(view);
            name = view.findViewById(R.id.offer_name);
            status = view.findViewById(R.id.offer_status);
        }
    }
}
