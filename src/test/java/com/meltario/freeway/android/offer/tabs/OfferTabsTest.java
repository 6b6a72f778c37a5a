/*
 * Opens the offers screen the way the launch screens do, by its intent action after a silent
 * sign-in, then drives it with real clicks, synthetic swipes and fake locations. The fields
 * activity and pager are filled by openOffers and used by every helper, so each test must call it
 * first. finishScroll stands in for the frames that let the pager end an animated scroll, and tab
 * clicks are only honoured once it has run. page jumps to a tab without animation and finds that
 * tab's fragment view, so list and empty-text assertions can run on any tab. The backend
 * replacement supplies the catalogue, and can force a status code or record analytics events.
 */
package com.meltario.freeway.android.offer.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Authenticator;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.ui.CategoryActivity;
import com.meltario.freeway.android.ui.TopUpActivity;
import com.meltario.freeway.android.ui.fragments.AppBarStateListener;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.freeway.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The offers screen as the launch screens open it: its tabs, their lists, and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class OfferTabsTest extends AppTestSupport {

    /**
     * The intent carries only this action, so the screen is found through the manifest filter that
     * declares it.
     */
    static final String OFFERS_ACTION = "com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet";

    private CategoryActivity activity;
    private ViewPager pager;

    /** Signs the device in as the app does silently, then opens the offers screen by its action. */
    private OfferTabsFragment openOffers() {
        Authenticator.getInstance().sendAuthRequest();
        settle();
        assertTrue(AppUtils.isLoggedIn());
        activity = launch(new Intent(OFFERS_ACTION));
        pager = activity.findViewById(R.id.view_pager);
        // Assumes the first fragment in the activity is the tabs fragment; the cast fails if
        // another fragment is added before it.
        return (OfferTabsFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Draws frames as the system would: each calls computeScroll, and the pager goes idle once its scroll ends. */
    private void finishScroll() {
        // Five frames of 200 ms each, one second in all, each followed by computeScroll. The last
        // idle runs whatever the end of the scroll posts.
        for (int frame = 0; frame < 5; frame++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private void swipe(float fromX, float toX) {
        // All events share this down time. Each move is sent 10 ms after the previous one, which
        // gives the pager a velocity to judge the fling by.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Ten moves each cover a tenth of the distance. From 0.9 to 0.1 of a 1000 px pager,
            // each move goes 80 px to the left.
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        finishScroll();
    }

    private View page(int index) {
        // false skips the animation, so no finishScroll is needed before the page is read.
        pager.setCurrentItem(index, false);
        settle();
        // The pager keeps neighbouring pages alive too, so child fragments are matched by their
        // "index" argument and must already have a view.
        for (Fragment page : activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("index") == index && page.getView() != null) {
                return page.getView();
            }
        }
        throw new AssertionError("page " + index + " not shown");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsSwitchByClickAndSwipeOnlyWhileThePagerIsIdleAndTheAppBarExpanded() {
        OfferTabsFragment tabs = openOffers();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.explore_tab).isSelected());

        // A click switches the pager and the tabs fragment's selectedTab together, and moves the
        // selected state from Explore to Near me.
        click(R.id.near_me_tab);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(AppUtils.OfferTabType.NEAR_ME, tabs.selectedTab);
        assertTrue(activity.findViewById(R.id.near_me_tab).isSelected());
        assertFalse(activity.findViewById(R.id.explore_tab).isSelected());
        // While the pager settles, tab clicks are ignored; the reward bar still jumps to Active.
        click(R.id.explore_tab);
        assertEquals(1, pager.getCurrentItem());
        click(R.id.reward_status_bar);
        // The reward bar moves the pager to index 2 even while the switch to Near me is still
        // settling.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.reward_status_bar).isSelected());
        // The scroll must finish first, or the Explore click below would be ignored like the one
        // above.
        finishScroll();
        click(R.id.explore_tab);
        assertEquals(0, pager.getCurrentItem());
        finishScroll();

        swipe(pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(AppUtils.OfferTabType.NEAR_ME, tabs.selectedTab);
        // A swipe also writes the new index into the fragment's "page" argument.
        assertEquals(1, tabs.getArguments().getInt("page"));
        swipe(pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(AppUtils.OfferTabType.EXPLORE, tabs.selectedTab);

        // A collapsed app bar keeps the tabs still until it is expanded again.
        AppBarLayout appBar = activity.findViewById(R.id.app_bar);
        // false collapses the bar without animation, and settle delivers the state change to the
        // fragment's listener.
        appBar.setExpanded(false, false);
        settle();
        assertEquals(AppBarStateListener.State.COLLAPSED, tabs.appBarState);
        click(R.id.near_me_tab);
        assertEquals(0, pager.getCurrentItem());
        appBar.setExpanded(true, false);
        settle();
        click(R.id.near_me_tab);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void eachTabListsItsOffersOrShowsItsEmptyText() throws Exception {
        openOffers();
        View explore = page(0);
        RecyclerView list = explore.findViewById(R.id.recycler_view);
        // Explore lists three offers. The first shows "Free" as its status and the second a plain
        // number.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, explore.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Sponsored app data", text(list.getChildAt(0), R.id.offer_name));
        assertEquals("Free", text(list.getChildAt(0), R.id.offer_status));
        assertEquals("10000", text(list.getChildAt(1), R.id.offer_status));

        View nearMe = page(1);
        assertEquals(View.VISIBLE, nearMe.findViewById(R.id.empty_view).getVisibility());
        assertEquals("No offers near you.", text(nearMe, R.id.empty_view));
        View active = page(2);
        assertEquals(View.VISIBLE, active.findViewById(R.id.empty_view).getVisibility());
        assertEquals("You have no active offers.", text(active, R.id.empty_view));
        assertEquals(0, ((RecyclerView) active.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Index 3 is the fourth tab; only its empty text is checked.
        assertEquals("No past offers yet.", text(page(3), R.id.empty_view));

        // With a known location, Near me lists the places around it, nearest first.
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(10.7730);
        here.setLongitude(106.6982);
        here.setTime(System.currentTimeMillis());
        // The network provider is enabled before the location is simulated, and the Near me click
        // then reloads the tab with that location.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        activity.findViewById(R.id.near_me_tab).performClick();
        settle();
        nearMe = page(1);
        list = nearMe.findViewById(R.id.recycler_view);
        assertEquals(View.GONE, nearMe.findViewById(R.id.empty_view).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The nearest place comes first, and its status line starts with its address.
        assertEquals("Central Market", text(list.getChildAt(0), R.id.offer_name));
        assertTrue(text(list.getChildAt(0), R.id.offer_status).startsWith("1 Market Square"));
        assertEquals("Corner Cafe", text(list.getChildAt(1), R.id.offer_name));
    }

    @Test
    public void dataPacksOpensItsWebPageAndTheCounterOpensTopUp() {
        openOffers();
        click(R.id.data_packs_tab);
        Intent dataPacks = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), dataPacks.getComponent().getClassName());
        // Data packs starts another screen rather than switching tabs, so the pager stays on
        // Explore.
        assertEquals(0, pager.getCurrentItem());
        WebViewActivity web = launch(dataPacks);
        assertEquals("Data packs", ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals("http://roam.telco.example", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        click(R.id.counter_container);
        Intent topUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopUpActivity.class.getName(), topUp.getComponent().getClassName());
        ListView amounts = ((TopUpActivity) launch(topUp)).findViewById(R.id.amount_list);
        // The top-up screen opened from the counter offers four amounts.
        assertEquals(4, amounts.getAdapter().getCount());
    }

    /**
     * Keeps only the params of CATALOG events. getString throws if a recorded event has no "event"
     * key.
     */
    private List<JSONObject> catalogEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : server.recorded("analytics")) {
            if (event.getString("event").equals("CATALOG")) {
                events.add(event.getJSONObject("params"));
            }
        }
        return events;
    }

    @Test
    public void theCatalogueStatsAreReportedWhenTheScreenShowsTheCatalogue() throws Exception {
        // The first load fails: Explore tells there are no offers, and nothing is reported.
        server.forceStatus("catalog", 500);
        openOffers();
        View explore = page(0);
        assertEquals(View.VISIBLE, explore.findViewById(R.id.empty_view).getVisibility());
        assertEquals("No offers available right now.", text(explore, R.id.empty_view));
        assertTrue(catalogEvents().isEmpty());

        // Status 0 lifts the forced 500, so the refresh below loads the catalogue.
        server.forceStatus("catalog", 0);
        ServiceLocator.get(PurchaseManager.class).refreshCatalog();
        settle();
        assertEquals(View.GONE, explore.findViewById(R.id.empty_view).getVisibility());
        assertEquals(3, ((RecyclerView) explore.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        List<JSONObject> events = catalogEvents();
        // Exactly one event: the failed load posted none and the successful reload posted one.
        assertEquals(1, events.size());
        JSONObject catalog = events.get(0);
        // One sponsored offer and two subscriptions are both available and displayed, and the
        // flags roaming, beforeLogin and pausedSubs show a plain signed-in load.
        assertEquals(1, catalog.getInt("apps_sponsored_available"));
        assertEquals(2, catalog.getInt("apps_subscription_available"));
        assertEquals(1, catalog.getInt("apps_sponsored_displayed"));
        assertEquals(2, catalog.getInt("apps_subscription_displayed"));
        assertFalse(catalog.getBoolean("roaming"));
        assertFalse(catalog.has("beforeLogin"));
        assertFalse(catalog.has("pausedSubs"));
    }
}
