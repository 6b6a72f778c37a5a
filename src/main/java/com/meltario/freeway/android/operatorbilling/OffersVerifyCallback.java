/*
 * Processes the server's verdict on a batch of purchased offers sent by SubscriptionVerifier, and
 * brings the local offer state into line with it. The response carries invalid, valid and paused
 * arrays, and each entry is matched back to a purchase through offersById by its purchaseId;
 * entries whose ids are not in the map are skipped. Invalid offers trigger a catalog refresh and,
 * when one of them covers the app in the foreground, a heads-up notification or an activity
 * carrying the server's message. Valid offers are unpaused and paused ones are paused, with a
 * single updateOffers call if any flag changed. Each of the three callbacks clears
 * SubscriptionVerifier.verifyInProgress so that the next check can run.
 */
package com.meltario.freeway.android.operatorbilling;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.notification.NotificationHelper;
import com.meltario.freeway.android.util.DateUtils;
import com.meltario.freeway.android.model.NotificationModel;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OffersVerifyCallback extends ApiCallback<JSONObject> {

    /**
     * Supplies the context, preference store, purchase manager and event helpers used while
     * applying the reply.
     */
    final SubscriptionVerifier verifier;
    /**
     * The purchases sent in this request, keyed by purchase id; ids not found here are ignored,
     * and the Purchase objects are changed in place when their paused flag flips.
     */
    final Map<Integer, Subscription.Purchase> offersById;
    /**
     * True when the request was built for paused offers; only then does the paused branch write
     * the stored pause time, as the server time when offers come back paused and as 0 when none
     * do.
     */
    final boolean updatePauseTime;

    OffersVerifyCallback(SubscriptionVerifier verifier, Handler handler, DialogBuilder dialogBuilder, Activity activity, boolean hideLoading, Map<Integer, Subscription.Purchase> offersById, boolean updatePauseTime) {
        super(handler, dialogBuilder, activity, hideLoading);
        this.verifier = verifier;
        this.offersById = offersById;
        this.updatePauseTime = updatePauseTime;
    }

    @Override
    protected void onSuccess(int statusCode, final Response<JSONObject> response) {
        super.onSuccess(statusCode, response);

        reportApiCall(response, statusCode, null);

        if (response != null && response.data != null) {
            Logger.debug(SubscriptionVerifier.TAG,
                    " verifySubscriptionOffers onSuccess: "
                            + String.valueOf(response.data));
            // Records whether any paused flag flipped, so that updateOffers runs at most once per
            // response.
            boolean updateOffers = false;
            JSONArray invalidOffers = response.data.optJSONArray("invalid");
            if (invalidOffers != null && invalidOffers.length() > 0) {
                // Read once before the loop; only an invalid offer covering this package can
                // produce the foreground message.
                String activeFGAppPackage = AppUtils.getForegroundPackage(verifier.context);
                // Once set, the match test below is skipped, so later invalid offers cannot
                // replace the message or the app name.
                boolean sendHeadsup = false;
                String activeFGAppName = null;
                String customerMessage = null;
                for (int index = 0; index < invalidOffers.length(); index++) {
                    JSONObject invalidOfferJson = invalidOffers.optJSONObject(index);
                    if (invalidOfferJson != null && invalidOfferJson.has("purchaseId")) {
                        Subscription.Purchase validationOffer = offersById.get(invalidOfferJson.optInt("purchaseId"));
                        if (validationOffer != null) {
                            String message = invalidOfferJson.optString("message");

                            // The code selects the handling: a switched bundle replaces the
                            // offer-name placeholder in the message, and a cancelled bundle sends
                            // an unsubscribe event; the message, rewritten or not, is what the
                            // foreground notice uses.
                            if (invalidOfferJson.optInt("code") == NotificationModel.ErrorCode.EXPIRED_BUNDLE.getCode()) {
                                Subscription.SubscriptionPlan plan = validationOffer.getPlan();
                            } else if (invalidOfferJson.optInt("code") == NotificationModel.ErrorCode.SWITCHED_BUNDLE.getCode()) {
                                String userId = null;

                                if (!invalidOfferJson.isNull("transferredToUserId")) {
                                    userId = String.valueOf(invalidOfferJson.optInt("transferredToUserId"));
                                }
                                // The placeholder is replaced only when the offer has a non-empty
                                // name; otherwise the message keeps the placeholder text.
                                if (!TextUtils.isEmpty(message) && message.contains("<OVERPASS_OFFER_NAME>")) {
                                    String offerName = validationOffer.getOfferName();
                                    if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(offerName)) {
                                        message = message.replace("<OVERPASS_OFFER_NAME>", offerName);
                                    }
                                }
                            } else if (invalidOfferJson.optInt("code") == NotificationModel.ErrorCode.CANCELLED_BUNDLE.getCode()) { // Immediate Unsubscribe Event
                                verifier.sendUnsubscribeEvent(validationOffer, message);
                            }

                            //checked for  current foreground running app uses the same data bundle or not, and if it applies then send message accordingly.
                            if (!sendHeadsup && !TextUtils.isEmpty(activeFGAppPackage) && verifier
                                    .hasMatchingOffer(activeFGAppPackage, validationOffer)) {
                                customerMessage = message;
                                List<Subscription.Offer> offers = validationOffer.getOffers();
                                for (Subscription.Offer offer : offers) {
                                    if (offer != null && !TextUtils.isEmpty(offer
                                            .getPackageName()) && offer.getPackageName().equalsIgnoreCase(activeFGAppPackage)) {
                                        activeFGAppName = offer.getAppName();
                                        sendHeadsup = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs for any non-empty invalid array, even when no entry matched a known
                // purchase.
                verifier.purchaseManager.refreshCatalog();

                if (sendHeadsup && !TextUtils.isEmpty(customerMessage)) {
                    // Send HEADSUP notification if an invalid data bundle in the list matches with the active foreground data bundle
                    if (AppUtils.shouldUseHeadsUpNotification()) {
                        NotificationHelper.getInstance().showNotification(verifier.context, customerMessage, NotificationModel.NotificationType.HEADSUP_INVALID_SUBSCRIPTION_NOTIFICATION);
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.meltario.subscription.invalid.message.activity.zronet");
                        resultIntent.putExtra("usage.data.limit.exhausted.app.name.zronet", activeFGAppName);
                        resultIntent.putExtra("usage.data.limit.exhausted.app.package.zronet", activeFGAppPackage);
                        resultIntent.putExtra("subscription_invalid_message", customerMessage);
                        PackageManager packageManager = verifier.context.getPackageManager();
                        boolean isResultIntentResolved = packageManager.queryIntentActivities(resultIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                        if (isResultIntentResolved) {
                            // NEW_TASK lets the start work from a Context that is not an activity;
                            // SINGLE_TOP and REORDER_TO_FRONT bring an existing instance forward
                            // instead of stacking a new one.
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            verifier.context.startActivity(resultIntent);
                        }

                    }

                }
            }

            /*Offers that were previously paused and are now reported valid are marked active again*/
            JSONArray validOffersArray = response.data.optJSONArray("valid");
            // Only purchases that are currently paused flip back to active; offers already active
            // leave updateOffers unchanged.
            if (validOffersArray != null && validOffersArray.length() > 0) {
                Logger.debug(SubscriptionVerifier.TAG, " inside valid array : " + validOffersArray);
                for (int index = 0, length = validOffersArray.length(); index < length; index++) {
                    JSONObject validOfferJson = validOffersArray.optJSONObject(index);
                    if (validOfferJson != null && !validOfferJson.isNull("purchaseId")) {
                        Subscription.Purchase offer = offersById.get
                                (validOfferJson.optInt("purchaseId"));
                        if (offer != null && offer.isPaused()) {
                            offer.setPaused(false);
                            updateOffers = true;
                        }
                    }
                }
            }


            JSONArray pausedOffers = response.data.optJSONArray("paused");
            if (pausedOffers != null && pausedOffers.length() > 0) {
                // serverTime is parsed with a pattern ending in a literal Z; isPauseWindowExpired
                // later subtracts this stored value from the stored server time to decide when six
                // hours have passed.
                if (updatePauseTime) {
                    long lastHitTime = DateUtils.parseDateTime(
                            response.data.optString("serverTime"),
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
                    verifier.localStore.putLong(
                            AppPreferences.PreferenceKey.LAST_HIT_TIME_FOR_PAUSE_SUBSCRIPTION,
                            lastHitTime, true);
                }
                for (int index = 0; index < pausedOffers.length(); index++) {
                    JSONObject pausedOfferJson = pausedOffers.optJSONObject(index);
                    if (pausedOfferJson != null && !pausedOfferJson.isNull("purchaseId")) {
                        Subscription.Purchase offer = offersById.get(pausedOfferJson.optInt("purchaseId"));

                        if (offer != null) {

                            // An offer that is already paused still gets a PAUSE status event each
                            // time the server reports it, but only a flip counts toward
                            // updateOffers.
                            if (!offer.isPaused()) {
                                offer.setPaused(true);
                                updateOffers = true;
                            }
                            verifier.sendStatusEvent(offer, pausedOfferJson.optString("message"), NotificationModel.Status.PAUSE);
                        }
                    }
                }
            } else {
                // When no paused offers come back, the stored pause time resets to 0, and
                // isPauseWindowExpired treats 0 as due at once while paused subscriptions remain.
                if (updatePauseTime) {
                    verifier.localStore.putLong(
                            AppPreferences.PreferenceKey.LAST_HIT_TIME_FOR_PAUSE_SUBSCRIPTION,
                            0, true);
                }
            }

            // Runs after all three arrays are processed, so the manager sees the combined changes
            // in one call.
            if (updateOffers) {
                verifier.purchaseManager.updateOffers();
            }


        } else {
            Logger.debug(
                    SubscriptionVerifier.TAG,
                    " verifySubscriptionOffers onSuccess: "
                            + (response == null ? "response is null" : response.data));
        }

        SubscriptionVerifier.verifyInProgress = false; // all cases
    }

    @Override
    protected boolean onFailure(int statusCode, FailureType failureType, Response<JSONObject> response) {
        // Cleared first, so the flag is released before the logging and the base handling run.
        SubscriptionVerifier.verifyInProgress = false;
        Logger.debug(SubscriptionVerifier.TAG,
                       " verifySubscriptionOffers onFail: "
                            + (response != null ? response.data : "")
                            + " statusCode: " + statusCode
        );
        reportApiCall(response, statusCode, null);
        return super.onFailure(statusCode, failureType, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception ex) {
        Logger.debug(SubscriptionVerifier.TAG, " verifySubscriptionOffers onError: statusCode=" + statusCode);
        reportApiCall(null, statusCode, ex);
        Logger.error(ex);
        SubscriptionVerifier.verifyInProgress = false;
        return super.onError(statusCode, ex);
    }
}
