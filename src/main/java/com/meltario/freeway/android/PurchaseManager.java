/*
 * A reply from RequestExecutor.catalog goes through apply, which parses the offers, compares their
 * JSON text with the last reply to pick the CatalogState, records the load time, rebuilds the VPN
 * Settings maps from the ACTIVE offers and then publishes the state. Every view of the offers
 * (tabs, held subscriptions, packages) is derived from the single purchases list, so one swap
 * changes them all together. login arms the timer through queryMessages, and clearCatalog resets
 * loggedIn so that the next watcher after a new login starts another LoginTask.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.client.sdk.service.state.StateCallback;
import com.client.sdk.service.state.StateHolder;
import com.common.core.di.ServiceLocator;
import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.operatorbilling.SubscriptionVerifier;
import com.meltario.vpn.settings.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The logged-in user's offer catalogue, loaded from the server, and its state for the screens
 * (catalogState). The first screen that watches the state while a user is logged in logs the
 * purchase backend in (LoginTask), which loads it; then the refresh timer (message 900 on the
 * message center's handler) reloads it once it is REFRESH_INTERVAL old. refreshCatalog reloads it
 * at once.
 */
public class PurchaseManager {

    private static final String TAG = LogTag.create(LogTag.Module.SPON_LIB, "PurchaseManager");
    /**
     * 15 × 60 × 1000 = 900,000 ms, used both as the age at which a catalogue is due and as the
     * delay between timer checks.
     */
    static final long REFRESH_INTERVAL = 15 * 60 * 1000L;

    /**
     * AVAILABLE: the first catalogue arrived; UI_UPDATE: a reload changed it; NO_CHANGE: a reload
     * changed nothing, or failed while a catalogue is held; NOT_AVAILABLE: none could be loaded,
     * for getReason().
     */
    public enum CatalogState {
        AVAILABLE, UI_UPDATE, NO_CHANGE, NOT_AVAILABLE;

        /**
         * Kept on the shared enum constant, so the value stays set for every later NOT_AVAILABLE
         * until it is reassigned.
         */
        private Reason reason;

        public Reason getReason() {
            return reason;
        }
    }

    public enum Reason {
        NETWORK_FETCH_FAILED, NO_LOCATION
    }

    public interface LoginCallback {
        void onLogin(String token);
    }

    /** Told when the purchases the user holds change; status: some subscription is held. */
    public interface PurchaseManagerListener {
        void onStateChanged(boolean status);
    }

    /** The held subscriptions by the package name of each app they cover. */
    public static class SubscriptionState {
        public final Map<String, Subscription.Purchase> purchasesByPackage = new HashMap<>();
    }

    /** The refresh timer, and the thread login results are delivered on. */
    public class MessageCenter {
        /**
         * Built on the main looper, so message 900 and posted login tasks run on the main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper(), new MessageHandler(PurchaseManager.this));

        public Handler getHandler() {
            return handler;
        }

        /** While a user is logged in: reloads the catalogue when it is due, and arms the next check. */
        void queryMessages() {
            if (!AppUtils.isLoggedIn()) {
                return;
            }
            // Example: loaded with requestTime 10:00 and checked at 10:15 gives 900,000 ms, which
            // is due. After clearCatalog lastUpdateTime is 0, so the first check after a new login
            // always reloads.
            if (System.currentTimeMillis() - lastUpdateTime >= REFRESH_INTERVAL) {
                refreshCatalog();
            }
            // Removing first leaves exactly one pending tick, however often this is called.
            handler.removeMessages(900);
            handler.sendEmptyMessageDelayed(900, REFRESH_INTERVAL);
        }
    }

    class CallbackDispatcher {
        void dispatch(LoginCallback callback) {
            // Passes the token from the last login, null before any login.
            callback.onLogin(token);
        }
    }

    public final StateHolder<CatalogState> catalogState = new StateHolder<CatalogState>() {
        @Override
        public void register(StateCallback<CatalogState> callback) {
            super.register(callback);
            // loggedIn makes this fire once, however many screens register; clearCatalog resets
            // it, so the first watcher after the next login starts a fresh LoginTask.
            if (!loggedIn && AppUtils.isLoggedIn()) {
                loggedIn = true;
                AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
                messageCenter.getHandler().post(new LoginTask(PurchaseManager.this,
                        preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true),
                        preferences.getString(AppPreferences.PreferenceKey.APP_USER_ID, true),
                        AppUtils.OfferTabType.EXPLORE, null));
            }
        }
    };
    public final MessageCenter messageCenter = new MessageCenter();
    final CallbackDispatcher callbackDispatcher = new CallbackDispatcher();
    LoginCallback loginListener;
    /**
     * The requestTime of the last successful load, 0 at start and after clearCatalog; the timer
     * compares the current time with it.
     */
    volatile long lastUpdateTime;
    Object accountData;
    private String token;
    private boolean loggedIn;
    /**
     * True while a catalogue request is out; each callback path and the interrupt path set it back
     * to false.
     */
    private final AtomicBoolean fetching = new AtomicBoolean();
    private List<Subscription.Purchase> purchases;
    /**
     * The offers array as JSON text, compared with each new reply to tell NO_CHANGE from
     * UI_UPDATE.
     */
    private String catalogJson;
    private boolean fetched;
    private final Context context;
    private final List<PurchaseManagerListener> listeners = new CopyOnWriteArrayList<>();

    public PurchaseManager(Context context) {
        this.context = context;
    }

    void login(String accountId, String token, AppUtils.OfferTabType type) {
        Logger.debug(TAG, "login for the " + type + " offers");
        this.accountData = accountId;
        this.token = token;
        // Runs the first timer check now, which loads the catalogue if it is due and arms the next
        // tick.
        messageCenter.queryMessages();
    }

    Object getAccountState() {
        return catalogState.getState();
    }

    /** Loads the catalogue now, unless a load is already under way. */
    public void refreshCatalog() {
        // Only the caller that flips the flag from false to true sends a request; overlapping
        // calls return at once, and no reload is queued for them.
        if (!fetching.compareAndSet(false, true)) {
            return;
        }
        try {
            final long requestTime = System.currentTimeMillis();
            RequestExecutor.catalog(new ApiCallback<JSONObject>(null, null, BaseFreewayApplication.currentActivity, true) {
                @Override
                protected void onSuccess(int statusCode, Response<JSONObject> response) {
                    fetching.set(false);
                    // A missing body is applied as an empty catalogue rather than treated as a
                    // failure.
                    apply(response != null ? response.data : null, requestTime);
                }

                @Override
                protected boolean onFailure(int statusCode, NetworkCallback.FailureType type, Response<JSONObject> response) {
                    fetching.set(false);
                    // The base handling runs before the state changes, and its result is returned
                    // unchanged.
                    boolean handled = super.onFailure(statusCode, type, response);
                    loadFailed("status " + statusCode);
                    return handled;
                }

                @Override
                protected boolean onError(int statusCode, Exception e) {
                    fetching.set(false);
                    boolean handled = super.onError(statusCode, e);
                    loadFailed(String.valueOf(e));
                    return handled;
                }
            }, new JSONObject(), new RequestExecutor.ApiResponseHandler(ServiceLocator.get(AppPreferences.class), true, false));
        } catch (InterruptedException e) {
            fetching.set(false);
            // Restores the interrupt status that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** requestTime: when the load was asked for, so that the next refresh tick finds it due. */
    private void apply(JSONObject reply, long requestTime) {
        JSONArray offers = reply != null ? reply.optJSONArray("offers") : null;
        List<Subscription.Purchase> list = new ArrayList<>();
        for (int i = 0; offers != null && i < offers.length(); i++) {
            if (offers.optJSONObject(i) != null) {
                list.add(new Subscription.Purchase(offers.optJSONObject(i)));
            }
        }
        String json = offers != null ? offers.toString() : "[]";
        // Example: the first load after start or clearCatalog gives AVAILABLE; a later load whose
        // offers text equals catalogJson gives NO_CHANGE, and any difference gives UI_UPDATE. Even
        // an unchanged reply replaces the purchase objects.
        CatalogState state = purchases == null ? CatalogState.AVAILABLE
                : json.equals(catalogJson) ? CatalogState.NO_CHANGE : CatalogState.UI_UPDATE;
        purchases = list;
        catalogJson = json;
        fetched = true;
        lastUpdateTime = requestTime;
        AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
        preferences.put(AppPreferences.PreferenceKey.LAST_CATALOG_UPDATE_TIME, lastUpdateTime, false);
        // The operator of the user's line, which gates the intro and RoamFree's support check.
        int operatorId = reply != null ? reply.optInt("operatorId") : 0;
        // A missing or zero id keeps whatever id is already stored.
        if (operatorId > 0) {
            preferences.put(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, operatorId, true);
        }
        // Held offers that ran out are reported as completed; failed reports are retried.
        List<com.meltario.freeway.android.api.model.Purchase> completed = new ArrayList<>();
        for (Subscription.Purchase purchase : getPurchases(AppUtils.OfferTabType.HISTORY)) {
            // HISTORY holds offers that are completed or expired; keeping those without a
            // completion date leaves only the expired ones.
            if (purchase.getCompletedOn() == null) {
                completed.add(purchase);
            }
        }
        OfferCompletionTracker.getInstance().setCompletedCampaigns(completed, true);
        OfferCompletionTracker.getInstance().startRetries();
        // The VPN maps are rebuilt before catalogState is published, so observers already see them
        // matching the new offers.
        updateSponsoredApps();
        Logger.debug(TAG, "catalogue: " + list.size() + " offers, " + state);
        catalogState.setState(state);
        // Verification runs only when operator-billed offers are held, and only after observers
        // have been told.
        if (hasSubscriptions()) {
            SubscriptionVerifier.getInstance(context).checkSubscriptions(AppUtils.getForegroundPackage(context));
        }
    }

    private void loadFailed(String cause) {
        Logger.debug(TAG, "catalogue not loaded: " + cause);
        if (purchases == null) {
            // The reason is set before setState, so an observer reading getReason() on this change
            // already sees it.
            CatalogState.NOT_AVAILABLE.reason = Reason.NETWORK_FETCH_FAILED;
            catalogState.setState(CatalogState.NOT_AVAILABLE);
        } else {
            catalogState.setState(CatalogState.NO_CHANGE);
        }
    }

    /** A catalogue with at least one offer is held. */
    public boolean isCatalogAvailable() {
        // An empty catalogue counts as not available even though isCatalogFetched is true.
        return purchases != null && !purchases.isEmpty();
    }

    /** A load has succeeded since the start or the last clearCatalog. */
    public boolean isCatalogFetched() {
        return fetched;
    }

    /** The catalogue's offer with this campaign id, or null. */
    public Subscription.Purchase getPurchase(int campaignId) {
        // Searches the whole catalogue; the first match in catalogue order wins.
        for (Subscription.Purchase purchase : getPurchases(AppUtils.OfferTabType.EXPLORE)) {
            if (purchase.getCampaignId() == campaignId) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * ACTIVE: offers the user holds that are neither completed nor expired; HISTORY: held offers
     * that are completed or expired; any other tab: the whole catalogue.
     */
    public List<Subscription.Purchase> getPurchases(AppUtils.OfferTabType tab) {
        // Before any load, or after clearCatalog, this works on an empty list, so every tab gives
        // nothing.
        List<Subscription.Purchase> all = purchases != null ? purchases : new ArrayList<Subscription.Purchase>();
        if (tab != AppUtils.OfferTabType.ACTIVE && tab != AppUtils.OfferTabType.HISTORY) {
            return all;
        }
        List<Subscription.Purchase> list = new ArrayList<>();
        for (Subscription.Purchase purchase : all) {
            // An expiry of 0 or less means no expiry, and a completion date counts as over either
            // way. Example: an active offer, not completed, that expired an hour ago goes to
            // HISTORY only.
            boolean over = purchase.getCompletedOn() != null
                    || (purchase.getOfferExpiryTime() > 0 && purchase.getOfferExpiryTime() < System.currentTimeMillis());
            // Offers not marked active appear in neither ACTIVE nor HISTORY.
            if (purchase.isActive() && over == (tab == AppUtils.OfferTabType.HISTORY)) {
                list.add(purchase);
            }
        }
        return list;
    }

    /** The campaign ids of the ACTIVE offers. */
    public Set<Integer> getSelectedIds() {
        Set<Integer> ids = new HashSet<>();
        for (Subscription.Purchase purchase : getPurchases(AppUtils.OfferTabType.ACTIVE)) {
            ids.add(purchase.getCampaignId());
        }
        return ids;
    }

    /**
     * Hands the ACTIVE offers to the VPN's usage settings: each installed app's uid to its content
     * id, each content id to its campaign, and each operator purchase's id to its campaign.
     */
    private void updateSponsoredApps() {
        // Every map is cleared first, so offers that are no longer active drop out; with no
        // catalogue held this leaves them all empty.
        Settings.getSponsoredUids().clear();
        Settings.getContentIdMap().clear();
        Settings.getCampaignIdMap().clear();
        Settings.getPurchaseEnabledMap().clear();
        Settings.getPurchaseIdMap().clear();
        for (Subscription.Purchase purchase : getPurchases(AppUtils.OfferTabType.ACTIVE)) {
            for (Subscription.Offer offer : purchase.getOffers()) {
                // The content-to-campaign entry is kept even when the app is not installed; only
                // the uid entries need the package to be found.
                Settings.getCampaignIdMap().put(offer.getContentId(), purchase.getCampaignId());
                try {
                    int uid = context.getPackageManager().getApplicationInfo(offer.getPackageName(), 0).uid;
                    Settings.getSponsoredUids().put(uid, offer.getContentId());
                    Settings.getContentIdMap().put(uid, offer.getContentId());
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.debug(TAG, offer.getPackageName() + " is not installed");
                }
            }
            if (purchase.hasPurchaseId()) {
                Settings.getPurchaseEnabledMap().put(purchase.getCampaignId(), true);
                Settings.getPurchaseIdMap().put(purchase.getCampaignId(), purchase.getPurchaseId());
            }
        }
    }

    public void addListener(PurchaseManagerListener listener) {
        // No duplicate check, so a listener added twice is told twice.
        listeners.add(listener);
    }

    /** The operator-billed offers the user holds (active, with the server's purchase id), paused ones included. */
    public List<Subscription.Purchase> getPurchasedOffers() {
        List<Subscription.Purchase> list = new ArrayList<>();
        for (Subscription.Purchase purchase : getPurchases(AppUtils.OfferTabType.EXPLORE)) {
            if (purchase.isActive() && purchase.hasPurchaseId()) {
                list.add(purchase);
            }
        }
        return list;
    }

    public boolean hasSubscriptions() {
        // Recomputed from the list on each call; nothing is cached.
        return !getPurchasedOffers().isEmpty();
    }

    public boolean hasPausedSubscriptions() {
        for (Subscription.Purchase purchase : getPurchasedOffers()) {
            if (purchase.isPaused()) {
                return true;
            }
        }
        return false;
    }

    public SubscriptionState getSubscriptionState() {
        SubscriptionState state = new SubscriptionState();
        for (Subscription.Purchase purchase : getPurchasedOffers()) {
            for (Subscription.Offer offer : purchase.getOffers()) {
                // When two purchases cover one package, the later one in catalogue order wins.
                state.purchasesByPackage.put(offer.getPackageName(), purchase);
            }
        }
        return state;
    }

    /** The held purchases changed in place (bought, paused, resumed): listeners and screens are told. */
    public void updateOffers() {
        for (PurchaseManagerListener listener : listeners) {
            // hasSubscriptions is recomputed for each listener from the current list.
            listener.onStateChanged(hasSubscriptions());
        }
        // Screens get UI_UPDATE while catalogJson is left as it was, so the next identical load
        // still reports NO_CHANGE.
        catalogState.setState(CatalogState.UI_UPDATE);
    }

    public void stopCatalogRefreshTimer() {
        // Cancels only the pending tick; a later login arms it again through queryMessages.
        messageCenter.getHandler().removeMessages(900);
    }

    /** Forgets the catalogue and the login (on logout); the state is left for the next load to replace. */
    public void clearCatalog() {
        loggedIn = false;
        purchases = null;
        // Runs after purchases is nulled, so every VPN map ends up empty.
        updateSponsoredApps();
        catalogJson = null;
        fetched = false;
        // Zero makes the first timer check after the next login reload at once.
        lastUpdateTime = 0L;
    }
}
