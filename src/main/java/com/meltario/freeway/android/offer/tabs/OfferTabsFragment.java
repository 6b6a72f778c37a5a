/*
 * Hosts the offers pager and keeps the tabs, the pages and catalogue reporting in step. onCreate
 * reads the start page from the arguments and picks the matching tab. onCreateView builds a pager
 * with one RoamFreeOfferFragment per entry in tabs, wires the tab views and the app bar to helper
 * listeners that call back into the package-visible fields and methods, and marks the first tab.
 * While the fragment is resumed, the catalogue callback refreshes every page that has a view and
 * reports the catalogue once it becomes available. The Data packs view is not a pager page: tabs
 * holds four entries, so positions run from 0 to 3.
 */
package com.meltario.freeway.android.offer.tabs;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.client.sdk.service.state.StateCallback;
import com.client.sdk.service.state.StateHolder;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.CatalogTracker;
import com.meltario.freeway.android.NearMeManager;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.ui.fragments.AppBarStateListener;
import com.meltario.freeway.ui.R;

import java.util.Arrays;
import java.util.List;

/**
 * The offers screen's tabs: Explore, Near me, Active and History pages in a pager, switched by the
 * tab views or by swiping, and a Data packs tab that opens its web page. Tabs switch only while the
 * pager is idle and the app bar fully expanded. The pages follow the catalogue, and the catalogue
 * shown is reported to CatalogTracker.
 */
public class OfferTabsFragment extends Fragment {

    private static final String TAG = LogTag.create(LogTag.Module.COMMON_UI, "OfferTabsFragment");

    /** Follows the app bar's state. */
    abstract class AppBarCallback extends AppBarStateListener {
    }

    /**
     * Starts as expanded, so tabs are enabled until the app bar listener reports another state.
     */
    AppBarStateListener.State appBarState = AppBarStateListener.State.EXPANDED;
    int currentPage;
    AppUtils.OfferTabType selectedTab;
    /**
     * This order is the pager order: position 0 is EXPLORE and 3 is HISTORY, and the page argument
     * indexes into this list.
     */
    final List<AppUtils.OfferTabType> tabs = Arrays.asList(AppUtils.OfferTabType.EXPLORE, AppUtils.OfferTabType.NEAR_ME,
            AppUtils.OfferTabType.ACTIVE, AppUtils.OfferTabType.HISTORY);
    ViewPager viewPager;
    boolean tabSwitchDisabled;
    View exploreTab;
    View nearMeTab;
    View dataPacksTab;
    private View rewardStatusBar;
    private PurchaseManager catalogManager;

    private final StateCallback<PurchaseManager.CatalogState> catalogCallback = new StateCallback<PurchaseManager.CatalogState>() {
        @Override
        public void onCatalogState(StateHolder<PurchaseManager.CatalogState> state, Object... args) {
            PurchaseManager.CatalogState catalogState = state.getState();
            // UI_UPDATE only refreshes the pages. Only AVAILABLE also reports the catalogue, so
            // plain display updates are not counted again.
            if (catalogState == PurchaseManager.CatalogState.AVAILABLE || catalogState == PurchaseManager.CatalogState.UI_UPDATE) {
                refreshPages();
                if (catalogState == PurchaseManager.CatalogState.AVAILABLE) {
                    reportCatalogShown();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catalogManager = ServiceLocator.get(PurchaseManager.class);
        // Makes sure arguments exist, because setCurrentPage later writes into them without a null
        // check.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        // A missing page key gives 0, the Explore tab. A value outside 0 to 3 makes tabs.get
        // throw.
        currentPage = getArguments().getInt("page");
        selectedTab = tabs.get(currentPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The app bar needs an AppCompat theme, whatever the hosting screen's theme is.
        View view = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar))
                .inflate(R.layout.fragment_offer_tabs, container, false);
        OfferTabClickListener clickListener = new OfferTabClickListener(this);
        for (int id : new int[]{R.id.counter_container, R.id.reward_status_bar, R.id.upper_view_pager_container,
                R.id.bottom_view_pager_container, R.id.explore_tab, R.id.near_me_tab, R.id.data_packs_tab}) {
            // A single listener instance serves all seven views.
            view.findViewById(id).setOnClickListener(clickListener);
        }
        rewardStatusBar = view.findViewById(R.id.reward_status_bar);
        exploreTab = view.findViewById(R.id.explore_tab);
        nearMeTab = view.findViewById(R.id.near_me_tab);
        dataPacksTab = view.findViewById(R.id.data_packs_tab);
        ((AppBarLayout) view.findViewById(R.id.app_bar)).addOnOffsetChangedListener(new OfferAppBarListener(this));

        // Copied into a final local so the adapter can give every page the tab the screen opened
        // on.
        final AppUtils.OfferTabType firstTab = selectedTab;
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only for positions it has not created yet, so
                // firstTab is the tab selected when the screen was built, not the current tab.
                return new RoamFreeOfferFragment(position, tabs.get(position), firstTab);
            }

            @Override
            public int getCount() {
                return tabs.size();
            }
        });
        // Set before the page listeners are added, so the start page triggers none of them.
        viewPager.setCurrentItem(currentPage);
        viewPager.addOnPageChangeListener(new OfferPageChangeListener(this));
        viewPager.addOnPageChangeListener(new OfferPageSelectedListener(this));
        // Loads near-me data straight away when the screen opens on Near me, because no page
        // change happens for the start page.
        showTab(selectedTab);
        updateTabs(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so pages are not refreshed while the
        // screen is hidden. The check below catches a catalogue that became available while the
        // callback was unregistered.
        catalogManager.catalogState.register(catalogCallback);
        if (catalogManager.isCatalogAvailable()) {
            refreshPages();
            reportCatalogShown();
        }
    }

    @Override
    public void onPause() {
        catalogManager.catalogState.unregister(catalogCallback);
        super.onPause();
    }

    /** Tabs stay disabled while the app bar is not fully expanded, whatever the pager does. */
    void setTabsEnabled(boolean enabled) {
        // A change in appBarState does not touch this flag by itself. setTabsEnabled(true) must be
        // called again after the bar expands to turn switching back on.
        tabSwitchDisabled = !enabled || appBarState != AppBarStateListener.State.EXPANDED;
    }

    /** Remembered in the arguments, so the screen reopens on this page. */
    void setCurrentPage(int position) {
        // Only the arguments change here; the pager and selectedTab are left as they are.
        getArguments().putInt("page", position);
    }

    void onPageChanged(int position) {
        Logger.debug(TAG, "page " + position + " shown");
        refreshPages();
    }

    /** Near me loads the offers around the user each time it is shown. */
    void showTab(AppUtils.OfferTabType tab) {
        // With no activity, as when the fragment is detached, no load starts. Otherwise
        // refreshPages runs as the completion callback, so the Near me page redraws once the new
        // offers arrive.
        if (tab == AppUtils.OfferTabType.NEAR_ME && getActivity() != null) {
            NearMeManager.getInstance().refresh(getActivity(), new Runnable() {
                @Override
                public void run() {
                    refreshPages();
                }
            });
        }
    }

    /** Marks the selected tab's view, or none. */
    void updateTabs(boolean markSelected) {
        exploreTab.setSelected(markSelected && selectedTab == AppUtils.OfferTabType.EXPLORE);
        nearMeTab.setSelected(markSelected && selectedTab == AppUtils.OfferTabType.NEAR_ME);
        // Active has no tab view of its own here, so the reward status bar is marked for it.
        // History and Data packs mark nothing.
        rewardStatusBar.setSelected(markSelected && selectedTab == AppUtils.OfferTabType.ACTIVE);
    }

    private void refreshPages() {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            // Pages not yet created, or without a view, are skipped, so refresh only reaches pages
            // that can draw.
            if (page instanceof RoamFreeOfferFragment && page.getView() != null) {
                ((RoamFreeOfferFragment) page).refresh();
            }
        }
    }

    /** The catalogue's offers by kind, the ones the selected tab lists, and the paused ones. */
    private void reportCatalogShown() {
        CatalogTracker.CatalogStats stats = new CatalogTracker.CatalogStats();
        // Availability counts come from the Explore list whatever tab is shown: an entry without a
        // plan counts as sponsored and one with a plan as subscription. For example, two free
        // entries and one paid, paused entry give 2 sponsored, 1 subscription and that entry's
        // campaign id as paused.
        for (Subscription.Purchase purchase : catalogManager.getPurchases(AppUtils.OfferTabType.EXPLORE)) {
            if (purchase.getPlan() == null) {
                stats.appsSponsoredAvailable++;
            } else {
                stats.appsSubscriptionAvailable++;
            }
            if (purchase.isPaused()) {
                stats.addPausedSub(purchase.getCampaignId());
            }
        }
        // Display counts come only from the selected tab's list, with one event per entry.
        for (Subscription.Purchase purchase : catalogManager.getPurchases(selectedTab)) {
            stats.countDisplay(purchase.getPlan() == null ? CatalogTracker.CatalogStats.DisplayEvent.SPONSOR_APPS_DISPLAY
                    : CatalogTracker.CatalogStats.DisplayEvent.SUBSCRIPTION_APPS_DISPLAY);
        }
        // With no activity, webview is reported as unsupported.
        stats.webviewSupported = getActivity() != null
                && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
        CatalogTracker tracker = CatalogTracker.getInstance();
        tracker.applyAvailable(stats);
        tracker.applyDisplayed(stats);
        tracker.reportCatalog(!AppUtils.isLoggedIn());
    }
}
