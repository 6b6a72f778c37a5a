/*
 * Schedules server checks of the user's purchased offers and sends the analytics events that those
 * checks produce. checkSubscriptions is the entry point: it uses static timestamps to decide
 * whether a foreground-app check (every 2 minutes), an all-offers check (every 30 minutes) or a
 * paused-offers check (6 hours after the stored pause time) is due. When one is due, it queues a
 * SubscriptionVerifyTask on a single-thread executor. The task builds the list of ids and calls
 * sendVerifyRequest, and the OffersVerifyCallback applies the reply. The static verifyQueued and
 * verifyInProgress flags, which these classes share, stop a new check from being queued while
 * another is queued or running.
 */
package com.meltario.freeway.android.operatorbilling;

import android.content.Context;
import android.text.TextUtils;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.analytics.AnalyticsTarget;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.model.NotificationModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionVerifier {

    static final String TAG = LogTag.create(LogTag.Module.SPON_LIB, "MCPPurchaseProductTracker");
    /**
     * Start of the current foreground and all-offers intervals in epoch milliseconds; 0 means not
     * yet started, and the task moves each one to the time its check was queued.
     */
    static long foregroundCheckTime = 0;
    static long allCheckTime = 0;
    private static long pauseCheckTime = 0;

    // Set interval after which verify call is made
    private static long foregroundIntervalMs = 2 * 60 * 1000;
    /**
     * The foreground interval above is 120,000 ms; this one is 1,800,000 ms and the paused
     * interval is 21,600,000 ms.
     */
    private static long allIntervalMs = 30 * 60 * 1000;
    private static long pausedIntervalMs = 6 * 60 * 60 * 1000;

    /**
     * Set by the task when it sends a request, and cleared by each OffersVerifyCallback path or by
     * a failed send; while it is set, the task does no work.
     */
    static boolean verifyInProgress = false;
    /**
     * Set just before a task is queued and cleared at the end of that task's run, so calls made in
     * between are dropped.
     */
    static boolean verifyQueued = false;

    /**
     * Created on the first getInstance call and then reused, so the context given to later calls
     * is ignored.
     */
    private static SubscriptionVerifier instance = null;
    private ExecutorService executor = null;
    PurchaseManager purchaseManager = null;
    AppPreferences localStore = null;
    Context context = null;


    /**
     * Registered with purchaseManager in the constructor.
     */
    PurchaseManager.PurchaseManagerListener listener = new SubscriptionStateListener(this);

    private SubscriptionVerifier(Context context) {
        super();
        // A single worker runs the tasks one at a time in the order they were submitted.
        this.executor = Executors.newSingleThreadExecutor();
        this.context = context;

        this.localStore = ServiceLocator.get(AppPreferences.class);
        this.purchaseManager = ServiceLocator.get(PurchaseManager.class);

        purchaseManager.addListener(listener);
    }

    public static SubscriptionVerifier getInstance(Context context) {
        if (instance == null) {
            instance = new SubscriptionVerifier(context);
        }
        return instance;
    }

    private boolean isBusy() {
        return verifyInProgress || verifyQueued;
    }

    /**
     * Returns at once while a check is queued or running; with no subscriptions, both timers reset
     * to 0 so the next check starts fresh intervals.
     */
    public void checkSubscriptions(String packageName) {
        if (isBusy()) {
            return;
        }
        if (!purchaseManager.hasSubscriptions()) {
            SubscriptionVerifier.foregroundCheckTime = 0;
            SubscriptionVerifier.allCheckTime = 0;
            return;
        } else {
            if (!purchaseManager.hasPausedSubscriptions()) {
                // With nothing paused, a leftover pause time is cleared, and it is written only
                // when it is non-zero.
                if (localStore.getLong(AppPreferences.PreferenceKey.LAST_HIT_TIME_FOR_PAUSE_SUBSCRIPTION, true) != 0)
                    localStore.putLong(AppPreferences.PreferenceKey.LAST_HIT_TIME_FOR_PAUSE_SUBSCRIPTION,
                            0, true);
            }
            // If either timer is 0, both restart at the current time rather than checking at once;
            // for example, calls at t=0 and t=120,000 ms trigger the first foreground check on the
            // second call.
            if ((SubscriptionVerifier.foregroundCheckTime == 0)
                    || (SubscriptionVerifier.allCheckTime == 0)) {
                SubscriptionVerifier.foregroundCheckTime = System.currentTimeMillis();
                SubscriptionVerifier.allCheckTime = SubscriptionVerifier.foregroundCheckTime;
            }

            long currentTime = System.currentTimeMillis();
            boolean verifyForegroundState = false;
            boolean verifyAllState = false;

            // check for packageName and foreground interval
            if (!TextUtils.isEmpty(packageName)
                    && (currentTime - SubscriptionVerifier.foregroundCheckTime) >= SubscriptionVerifier.foregroundIntervalMs) {
                verifyForegroundState = true;
            }

            //check for all package and interval
            if ((currentTime - SubscriptionVerifier.allCheckTime) >= SubscriptionVerifier.allIntervalMs) {
                verifyAllState = true;
            }

            // check for paused and give time for 6hrs window to kick
            boolean pausedState = isPauseWindowExpired();


            if (!isBusy()) {
                if (verifyForegroundState || verifyAllState || pausedState) {
                    // Set before execute, so any call that arrives before the task runs sees the
                    // verifier as busy.
                    verifyQueued = true;

                    // All three flags go to the task, which gives paused priority over all-offers
                    // and all-offers priority over foreground; currentTime becomes the new
                    // interval start once a request is sent.
                    executor.execute(new SubscriptionVerifyTask(SubscriptionVerifier.this, pausedState, verifyAllState, verifyForegroundState, packageName, currentTime));
                }
            }
        }
    }

    /**
     * Due when paused subscriptions exist and either no pause time is stored or the later of the
     * two stored server times is at least 6 hours past it; for example, a pause time of T and a
     * server time of T+21,600,000 is due, while T+21,599,999 is not.
     */
    private boolean isPauseWindowExpired() {
        boolean pausedState = false;
        //checking time for paused, if already user has paused a subscription then give 6 hrs window to trigger a call for subscription check api call
        long lastHitTimePauseSubscription = localStore
                .getLong(AppPreferences.PreferenceKey.LAST_HIT_TIME_FOR_PAUSE_SUBSCRIPTION, true);
        long currentServerTime = localStore.getLong(AppPreferences.PreferenceKey.CURRENT_SERVER_TIME,
                true);
        long serverAnchorTime = localStore.getLong(AppPreferences.PreferenceKey.SERVER_ANCHOR_TIME, true);

        if (purchaseManager.hasPausedSubscriptions()
                && (lastHitTimePauseSubscription == 0
                || (Math.max(serverAnchorTime,
                currentServerTime) - lastHitTimePauseSubscription) >= SubscriptionVerifier.pausedIntervalMs)) {
            Logger.debug(TAG, "Condition for paused timer matched.");
            pausedState = true;
        }
        return pausedState;
    }

    /**
     * Compares packageName against each offer's package without regard to case; packageName must
     * be non-null, and a null offers list gives false.
     */
    boolean hasMatchingOffer(String packageName, Subscription.Purchase purchase) {

        List<Subscription.Offer> offers = purchase.getOffers();
        if (offers != null) {
            for (Subscription.Offer offer : offers) {
                if (packageName.equalsIgnoreCase(offer.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Sends the token and the subscriptionIds array, and passes updatePauseState through so the
     * callback knows whether to record the pause time.
     */
    void sendVerifyRequest(JSONArray jsonArray, Map<Integer, Subscription.Purchase> validationOffersById, boolean updatePauseState) {

        DialogBuilder dialogBuilder = null;
        JSONObject params = new JSONObject();
        try {
            params.put("token", localStore.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true));
            params.put("subscriptionIds", jsonArray);

            // The dialog builder and the activity come from the current activity when there is
            // one, and are null otherwise.
            dialogBuilder = BaseFreewayApplication.currentActivity != null ? BaseFreewayApplication.currentActivity
                    .dialogBuilder : null;

            RequestExecutor.verifySubscriptions(
                    new OffersVerifyCallback(this, null, dialogBuilder, BaseFreewayApplication.currentActivity, true,
                            validationOffersById, updatePauseState),
                    params, new RequestExecutor.ApiResponseHandler(localStore, false, false), true
            );
        } catch (InterruptedException e) {
            Logger.debug(TAG, " verifySubscriptionOffers InterruptedException");
            // Clears the flag the task set before this call, so a failed send does not block later
            // checks.
            verifyInProgress = false;
            e.printStackTrace();
        } catch (JSONException e) {
            Logger.debug(TAG, " verifySubscriptionOffers InterruptedException");
            verifyInProgress = false;
            e.printStackTrace();
        }
    }

    /**
     * Tracks a PURCHASE_STATUS event for one purchase, adding the status, plan type, reason and
     * purchase id only when each is present; a null offer sends nothing.
     */
    void sendStatusEvent(Subscription.Purchase offer, String reason, NotificationModel.Status status) {
        if (offer != null) {
            AnalyticsEvent events = ServiceLocator.get(AnalyticsEvent.class);
            Map<String, String> metaData = new HashMap<String, String>();
            metaData.put(AnalyticsEvent.Key.campaignId.toString(),
                    String.valueOf(offer.getCampaignId()));
            metaData.put(AnalyticsEvent.Key.productid.toString(), offer.getProductId());

            if (status != null) {
                metaData.put(AnalyticsEvent.Key.status.toString(), status.name());
            }

            Subscription.SubscriptionPlan plan = offer.getPlan();
            if (plan != null) {

                metaData.put(AnalyticsEvent.Key.type.toString(), plan.recurring ? NotificationModel.RecurrenceType.RECURRING.name() : NotificationModel.RecurrenceType.ONE_TIME.name());
            }

            if (!TextUtils.isEmpty(reason)) {
                metaData.put(AnalyticsEvent.Key.reason.toString(), reason);
            }
            if (offer.hasPurchaseId()) {
                metaData.put(AnalyticsEvent.Key.purchasedId.toString(), String.valueOf(offer.getPurchaseId()));
            }
            Logger.debug(TAG, "sendOperatorUnsubscribeEvent => " + metaData);
            events.track(
                    AnalyticsEvent.Type.PURCHASE_STATUS, metaData, AnalyticsTarget.Scope.All);
        }
    }

    /**
     * Sends the same metadata as sendStatusEvent without the status key, tracked as UNSUBSCRIBE;
     * the verify callback calls it for cancelled bundles that the server reports as invalid.
     */
    public void sendUnsubscribeEvent(Subscription.Purchase purchase, String reason) {
        if (purchase != null) {
            AnalyticsEvent events = ServiceLocator.get(AnalyticsEvent.class);
            Map<String, String> metaData = new HashMap<String, String>();
            metaData.put(AnalyticsEvent.Key.campaignId.toString(),
                    String.valueOf(purchase.getCampaignId()));
            metaData.put(AnalyticsEvent.Key.productid.toString(), purchase.getProductId());

            Subscription.SubscriptionPlan plan = purchase.getPlan();
            if (plan != null) {

                metaData.put(AnalyticsEvent.Key.type.toString(), plan.recurring ? NotificationModel.RecurrenceType.RECURRING.name() : NotificationModel.RecurrenceType.ONE_TIME.name());
            }

            if (!TextUtils.isEmpty(reason)) {
                metaData.put(AnalyticsEvent.Key.reason.toString(), reason);
            }
            if (purchase.hasPurchaseId()) {
                metaData.put(AnalyticsEvent.Key.purchasedId.toString(), String.valueOf(purchase.getPurchaseId()));
            }
            Logger.debug(TAG, "sendOperatorUnsubscribeEvent => " + metaData);
            events.track(
                    AnalyticsEvent.Type.UNSUBSCRIBE, metaData, AnalyticsTarget.Scope.All);
        }
    }
}
