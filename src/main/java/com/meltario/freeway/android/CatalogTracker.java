/*
 * Gathers catalog counts in two stages. Screens first fill a CatalogStats. applyAvailable and
 * applyDisplayed then copy its available and displayed figures into the single shared tracker.
 * reportCatalog sends those figures, together with the roaming state, as one CATALOG analytics
 * event. Reporting does not clear the copied values, only the pending-login flag, so the next
 * report repeats them unless they are applied again. CatalogStats.reset clears only the displayed
 * counts and the paused list, so the available counts survive between display passes.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.common.core.app.CoreApplication;
import com.common.core.di.ServiceLocator;
import com.meltario.freeway.net.NetworkUtils;
import com.meltario.freeway.android.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom Event class primarily for catalog stats
 */
public class CatalogTracker {

    /**
     * Class to hold CatalogTracker State
     */
    public static class CatalogStats {
        /**
         * Class to hold Display event States
         */
        public enum DisplayEvent {
            SPONSOR_APPS_DISPLAY,
            SUBSCRIPTION_APPS_DISPLAY,
            REWARD_APPS_DISPLAY,
            SPONSOR_WEB_APPS_DISPLAY,
            SUBSCRIPTION_WEB_APPS_DISPLAY
        }

        /**
         * Available counts are set directly by the caller; countDisplay and reset() never change
         * them.
         */
        public int appsSponsoredAvailable;
        public int appsSubscriptionAvailable;
        public int appsDatarewardsAvailable;
        public int webSponsoredAvailable;
        public int webSubscriptionAvailable;
        public int appsSponsoredDisplayed;
        public int appsSubscriptionDisplayed;
        public int appsDatarewardsDisplayed;
        public int webSponsoredDisplayed;
        public int webSubscriptionDisplayed;
        public boolean webviewSupported;
        /**
         * Null until the first addPausedSub; reset() empties the list but does not set it back to
         * null.
         */
        public List<Integer> pausedSubs;

        /**
         * Add a paused subscription id
         */
        public void addPausedSub(int id) {
            // The list is created lazily, so a stats object with no paused subscriptions keeps
            // null.
            if (pausedSubs == null)
                pausedSubs = new ArrayList<Integer>();
            pausedSubs.add(id);
        }

        /**
         * Increment a display event type
         */
        public void countDisplay(DisplayEvent type) {
            // Each call adds one to the matching displayed counter; for example, three calls with
            // REWARD_APPS_DISPLAY leave appsDatarewardsDisplayed at 3, and a null type throws
            // because switching on an enum dereferences it.
            switch (type) {
                case SPONSOR_APPS_DISPLAY:
                    appsSponsoredDisplayed++;
                    break;
                case SUBSCRIPTION_APPS_DISPLAY:
                    appsSubscriptionDisplayed++;
                    break;
                case REWARD_APPS_DISPLAY:
                    appsDatarewardsDisplayed++;
                    break;
                case SPONSOR_WEB_APPS_DISPLAY:
                    webSponsoredDisplayed++;
                    break;
                case SUBSCRIPTION_WEB_APPS_DISPLAY:
                    webSubscriptionDisplayed++;
                    break;
            }
        }

        /**
         * Resets display state
         */
        public void reset() {
            // webviewSupported is not touched here, in the same way as the available counts.
            appsSponsoredDisplayed = 0;
            appsSubscriptionDisplayed = 0;
            appsDatarewardsDisplayed = 0;
            webSponsoredDisplayed = 0;
            webSubscriptionDisplayed = 0;
            if (pausedSubs != null)
                pausedSubs.clear();
        }
    }

    // SINGLETON
    private static CatalogTracker m_this;

    /**
     * Created on the first call. The constructor fetches PurchaseManager from the ServiceLocator,
     * and the context is taken from CoreApplication at that moment.
     */
    public static CatalogTracker getInstance() {
        // Locking on the class means concurrent first calls create only one instance.
        synchronized (CatalogTracker.class) {
            if (m_this == null)
                m_this = new CatalogTracker();
        }
        return m_this;
    }

    // END SINGLETON

    private int appsSponsoredAvailable;
    private int appsSubscriptionAvailable;
    private int appsDatarewardsAvailable;
    private int webSponsoredAvailable;
    private int webSubscriptionAvailable;
    /**
     * Held by value, so counting that continues on the source CatalogStats is not seen here until
     * applyDisplayed is called again.
     */
    private int appsSponsoredDisplayed;
    private int appsSubscriptionDisplayed;
    private int appsDatarewardsDisplayed;
    private int webSponsoredDisplayed;
    private int webSubscriptionDisplayed;

    /**
     * Holds the same list object as the CatalogStats last passed to applyDisplayed, not a copy.
     */
    private List<Integer> pausedSubs = null;

    /**
     * Set by setPendingLogin and cleared at the start of every reportCatalog.
     */
    private boolean pendingLogin;
    private boolean webviewSupported;

    private PurchaseManager service = null;
    /**
     * Captured once when the singleton is built and used later for the roaming check.
     */
    private Context context = CoreApplication.getContext();

    private CatalogTracker() {
        service = ServiceLocator.get(PurchaseManager.class);
    }

    /**
     * Apply available counts from the given stats
     *
     * @param state CatalogStats to copy from
     */
    public void applyAvailable(CatalogStats state) {
        // A null state throws NullPointerException on this first read, before any field is
        // changed.
        this.appsSponsoredAvailable = state.appsSponsoredAvailable;
        this.appsSubscriptionAvailable = state.appsSubscriptionAvailable;
        this.appsDatarewardsAvailable = state.appsDatarewardsAvailable;
        this.webSponsoredAvailable = state.webSponsoredAvailable;
        this.webSubscriptionAvailable = state.webSubscriptionAvailable;
        this.webviewSupported = state.webviewSupported;
    }

    /**
     * Apply displayed counts from the given stats
     *
     * @param state CatalogStats to copy from
     */
    public void applyDisplayed(CatalogStats state) {
        this.appsSponsoredDisplayed = state.appsSponsoredDisplayed;
        this.appsSubscriptionDisplayed = state.appsSubscriptionDisplayed;
        this.appsDatarewardsDisplayed = state.appsDatarewardsDisplayed;
        this.webSponsoredDisplayed = state.webSponsoredDisplayed;
        this.webSubscriptionDisplayed = state.webSubscriptionDisplayed;
        // Because the list is shared, a later addPausedSub or reset() on that stats object changes
        // what the next report sends.
        this.pausedSubs = state.pausedSubs;
    }

    /**
     * Attaches the catalog stats to an AnalyticsEvent and reports it
     *
     * @param beforeLogin whether the catalog was shown before login
     */
    public void reportCatalog(boolean beforeLogin) {
        // Cleared before anything else, so the flag is false even if building or sending the event
        // throws afterwards.
        pendingLogin = false;
        AnalyticsEvent analyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
        // Roaming is read at report time, not when the counts were applied.
        boolean roaming = NetworkUtils.isRoaming(context);
        Map<String, Object> params = new HashMap<String, Object>();

        // Attach catalog stats to analytics event
        params.put(AnalyticsEvent.Param.apps_sponsored_available.toString(),
                appsSponsoredAvailable);
        params.put(AnalyticsEvent.Param.apps_subscription_available.toString
                        (),
                appsSubscriptionAvailable);
        params.put(AnalyticsEvent.Param.apps_datarewards_available.toString(),
                appsDatarewardsAvailable);
        params.put(AnalyticsEvent.Param.web_sponsored_available.toString(),
                webSponsoredAvailable);
        params.put(AnalyticsEvent.Param.web_subscription_available.toString
                        (),
                webSubscriptionAvailable);
        // Sent only when false, so a missing key in the event means webview support.
        if(!webviewSupported)
            params.put(AnalyticsEvent.Param.isWebviewSupported.toString(),
                    webviewSupported);
        params.put(AnalyticsEvent.Param.apps_sponsored_displayed.toString(),
                appsSponsoredDisplayed);
        params.put(AnalyticsEvent.Param.apps_subscription_displayed.toString
                        (),
                appsSubscriptionDisplayed);
        params.put(AnalyticsEvent.Param.apps_datarewards_displayed.toString(),
                appsDatarewardsDisplayed);
        params.put(AnalyticsEvent.Param.web_sponsored_displayed.toString(),
                webSponsoredDisplayed);
        params.put(AnalyticsEvent.Param.web_subscription_displayed.toString
                        (),
                webSubscriptionDisplayed);
        params.put(AnalyticsEvent.Param.roaming.toString(), roaming);
        // Added only when true, so reports made after login carry no beforeLogin key.
        if (beforeLogin)
            params.put(AnalyticsEvent.Param.beforeLogin.toString(), beforeLogin);
        // Sent as the list's text form, so ids 3 and 7 give "[3, 7]"; the key is left out when the
        // list is null or empty.
        if (pausedSubs != null && pausedSubs.size() > 0)
            params.put(AnalyticsEvent.Param.pausedSubs.toString(),
                    pausedSubs.toString());
        // All gathered values go out in this single CATALOG event.
        analyticsEvent.report(AnalyticsEvent.Event.CATALOG, params);
    }

    public void setPendingLogin(boolean b) {
        this.pendingLogin = b;
    }

    public boolean isPendingLogin() {
        return this.pendingLogin;
    }

}
