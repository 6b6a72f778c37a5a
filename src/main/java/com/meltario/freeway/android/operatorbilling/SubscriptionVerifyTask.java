/*
 * Runs on the verifier's single-thread executor and turns one queued check into a verify request.
 * It picks purchase ids by mode: paused purchases when pausedOnly is set, unpaused ones when
 * allOffers is set, and otherwise the foreground package's active recurring purchase. The ids go
 * into a JSON array for the request and a map for the callback. A request is sent only if at least
 * one id was picked; verifyInProgress is then set and the matching interval start moves to the
 * queue time. verifyQueued is cleared at the end in every case.
 */
package com.meltario.freeway.android.operatorbilling;

import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.api.Subscription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class SubscriptionVerifyTask implements Runnable {

    final SubscriptionVerifier owner;
    /**
     * The flags can be set together; pausedOnly takes priority over allOffers, which takes
     * priority over foregroundOnly.
     */
    final boolean pausedOnly;
    final boolean allOffers;
    final boolean foregroundOnly;
    final String packageName;
    /**
     * The time checkSubscriptions read when it queued this task; it becomes the new interval
     * start, rather than the time the request is sent.
     */
    final long timestamp;

    SubscriptionVerifyTask(SubscriptionVerifier owner, boolean pausedOnly, boolean allOffers, boolean foregroundOnly, String packageName, long timestamp) {
        this.owner = owner;
        this.pausedOnly = pausedOnly;
        this.allOffers = allOffers;
        this.foregroundOnly = foregroundOnly;
        this.packageName = packageName;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // A request from an earlier task may still be in progress; in that case nothing is sent.
        if (!SubscriptionVerifier.verifyInProgress) {
            Map<Integer, Subscription.Purchase> validationOffersById = new HashMap<>();
            JSONArray jsonArray = new JSONArray();

            boolean foregroundChecked = false;
            if (pausedOnly || allOffers) {
                List<Subscription.Purchase> offers = owner.purchaseManager
                        .getPurchasedOffers();

                if (offers.size() > 0) {
                    for (Subscription.Purchase subscription : offers) {
                        if (subscription != null) {

                            // When pausedOnly and allOffers are both set, only paused purchases
                            // are sent, and unpaused ones wait for a later all-offers check.
                            if (pausedOnly) {
                                if (subscription.isPaused()) {
                                    jsonArray.put(subscription.getPurchaseId());
                                    validationOffersById.put(subscription.getPurchaseId(),
                                            subscription);
                                }
                            } else if (allOffers) {
                                if (!subscription.isPaused()) {
                                    jsonArray.put(subscription.getPurchaseId());
                                    validationOffersById.put(
                                            subscription.getPurchaseId(), subscription);
                                }
                            }
                        }
                    }
                }
            } else if (foregroundOnly && !TextUtils.isEmpty(packageName)) {
                // verify the active recurring subscription of the foreground app's package
                Map<String, Subscription.Purchase> purchasesByPackage = owner.purchaseManager
                        .getSubscriptionState().purchasesByPackage;


                if (purchasesByPackage
                        .containsKey(packageName)) {
                    Subscription.Purchase foregroundPurchase = purchasesByPackage
                            .get(packageName);
                    // Only an active, recurring purchase with a plan qualifies; otherwise nothing
                    // is sent, even though foregroundChecked is still set.
                    if (foregroundPurchase != null && foregroundPurchase.isActive() && foregroundPurchase.getPlan() != null && foregroundPurchase.getPlan().recurring) {
                        jsonArray.put(foregroundPurchase.getPurchaseId());
                        validationOffersById.put(foregroundPurchase.getPurchaseId(),
                                foregroundPurchase);
                    }
                }

                foregroundChecked = true;
            }

            if (jsonArray.length() > 0) {
                Logger.debug(SubscriptionVerifier.TAG, "For " + (pausedOnly ? "Paused" : (allOffers ? "all" : "foreground")) + " subs offer " + String.valueOf(jsonArray));
                SubscriptionVerifier.verifyInProgress = true;
                // A paused request leaves both timers unchanged even when allOffers was also due,
                // so the all-offers check fires again on the next call.
                if (!pausedOnly && allOffers) {
                    SubscriptionVerifier.allCheckTime = timestamp;
                } else if (foregroundChecked) {
                    SubscriptionVerifier.foregroundCheckTime = timestamp;
                }

                // pausedOnly becomes the callback's updatePauseTime, so only paused requests
                // change the stored pause time.
                owner.sendVerifyRequest(jsonArray, validationOffersById, pausedOnly);
            }
        } else {
            Logger.debug(SubscriptionVerifier.TAG, "verifySubscription api is already in progress");
        }
        // Cleared after verifyInProgress has already been set for any request sent, so isBusy
        // stays true across the handoff.
        SubscriptionVerifier.verifyQueued = false;
    }
}
