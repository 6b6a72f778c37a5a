/*
 * Holds one tab page's list. Arguments carry the index, the page's tab type and the first tab, and
 * onCreate copies them into fields and fetches PurchaseManager from ServiceLocator. Each new view
 * gets a vertical RecyclerView and an empty view, and the adapter is cleared. onViewCreated loads
 * at once only on the first tab's page, while refresh is left for subclasses to fill.
 * updateTabContent words the empty view by tab type, and a clicked offer starts
 * WebViewOfferActivity.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.data.OfferItemListener;
import com.meltario.freeway.android.offer.roamfree.ui.adapter.OfferListAdapter;
import com.meltario.freeway.android.ui.WebViewOfferActivity;
import com.meltario.freeway.ui.R;

/**
 * One page of the offer tabs: the list of one tab type, or its empty view. The page of the tab
 * shown first loads at once; the others load when the tabs screen refreshes them. A tapped offer
 * opens in WebViewOfferActivity.
 */
public class OfferFragment extends Fragment implements OfferItemListener {

    protected int index;
    protected AppUtils.OfferTabType tabType;
    private AppUtils.OfferTabType firstTab;
    protected RecyclerView recyclerView;
    protected View emptyView;
    protected OfferListAdapter adapter;
    protected PurchaseManager offerRepository;

    /**
     * The system recreates fragments through this empty constructor, and the saved arguments
     * Bundle still supplies the values afterwards.
     */
    public OfferFragment() {
    }

    /**
     * Values go into the arguments Bundle rather than straight into fields, so they survive
     * recreation and are read back in onCreate; the tab types are stored as Serializable enums.
     */
    public OfferFragment(int index, AppUtils.OfferTabType tabType, AppUtils.OfferTabType firstTab) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putSerializable("tabType", tabType);
        args.putSerializable("firstTab", firstTab);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: index 0 and both tab types null.
        if (args != null) {
            index = args.getInt("index");
            tabType = (AppUtils.OfferTabType) args.getSerializable("tabType");
            firstTab = (AppUtils.OfferTabType) args.getSerializable("firstTab");
        }
        offerRepository = ServiceLocator.get(PurchaseManager.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = view.findViewById(R.id.empty_view);
        // Each new view starts without an adapter, so one made for an earlier view is not kept
        // with the new RecyclerView.
        adapter = null;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enum identity comparison; when no arguments were given both sides are null, so the page
        // still refreshes.
        if (tabType == firstTab) {
            refresh();
        }
    }

    /** Loads the page's list; the offer tab pages fill it in. */
    protected void refresh() {
    }

    /** Words the empty view for the page's tab. */
    protected void updateTabContent() {
        int text;
        // A null tabType makes this switch throw NullPointerException; any tab type without its
        // own case gets the generic no_offers text.
        switch (tabType) {
            case NEAR_ME:
                text = R.string.no_near_me_offers;
                break;
            case ACTIVE:
                text = R.string.no_active_offers;
                break;
            case HISTORY:
                text = R.string.no_offer_history;
                break;
            default:
                text = R.string.no_offers;
        }
        ((TextView) emptyView).setText(text);
    }

    @Override
    public void onOfferClicked(int campaignId) {
        // The campaign id travels as the EXTRA_OFFER_ID extra; the fragment must be attached,
        // since getActivity supplies the intent's context.
        startActivity(new Intent(getActivity(), WebViewOfferActivity.class).putExtra(WebViewOfferActivity.EXTRA_OFFER_ID, campaignId));
    }
}
