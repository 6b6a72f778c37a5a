/*
 * Handles the server's reply to a request that validates a chosen offer before purchase, and
 * reports each outcome back to the OperatorPurchaseManager that created it. A success carrying a
 * positive purchaseId records a pending entry under that id, sends a purchase event and uploads
 * the pending ids. Any other success is treated as an empty response and reported as a failure.
 * Failures and errors both notify the owner's listener when one is set, send a purchase event
 * flagged as failed with the status code and a reason, and show a toast before deferring to the
 * ApiCallback base.
 */
package com.meltario.freeway.android.operatorbilling;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.res.Messages;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OfferValidationCallback extends ApiCallback<JSONObject> {

    /**
     * Receives the pending entry, the purchase events and the listener callbacks; its
     * pendingCampaignId is overwritten on a valid success.
     */
    final OperatorPurchaseManager owner;
    final Subscription.Purchase offer;
    /**
     * May be null; the pending entry then carries no product id, price or type, and the failure
     * events pass null as the plan.
     */
    final Subscription.SubscriptionPlan plan;

    OfferValidationCallback(OperatorPurchaseManager owner, Handler handler, DialogBuilder dialogBuilder, Activity activity, boolean hideLoading, Subscription.Purchase offer, Subscription.SubscriptionPlan plan) {
        super(handler, dialogBuilder, activity, hideLoading);
        this.owner = owner;
        this.offer = offer;
        this.plan = plan;
    }

    @Override
    protected void onSuccess(int statusCode, final Response<JSONObject> response) {
        super.onSuccess(statusCode, response);
        reportApiCall(response, statusCode, null);
        // Stays true unless every step of recording the purchase completes, so a missing body, a
        // missing or non-positive purchaseId, or a JSONException from any put all fall through to
        // the empty-response branch; a non-numeric purchaseId reads as 0 through optInt and is
        // rejected.
        boolean isResponseEmpty = true;
        if (response != null && response.data != null) {
            Logger.debug(OperatorPurchaseManager.LOG_TAG, response.data.toString());
            if (response.data.has("purchaseId")) {
                int purchaseId = response.data.optInt("purchaseId");
                if (purchaseId > 0) {
                    JSONObject spObj = new JSONObject();
                    try {
                        // pendingCampaignId holds the campaign id, not the server's purchase id.
                        owner.pendingCampaignId = offer.getCampaignId();
                        spObj.put("id", offer.getCampaignId());
                        spObj.put("purchaseId", purchaseId);
                        if (plan != null) {
                            spObj.put("appStoreProductId", plan.appStoreProductId);
                            spObj.put("price", plan.price);
                            // Records RECURRING or ONE_TIME from the plan's recurring flag, the
                            // same mapping SubscriptionVerifier uses in its analytics metadata.
                            spObj.put("type", plan.recurring ? NotificationModel.RecurrenceType.RECURRING.name() : NotificationModel.RecurrenceType.ONE_TIME.name());
                        }
                        // The entry is keyed by the purchaseId read back as a string, so 42
                        // becomes the key "42", while spObj stores it as an int.
                        owner.addPendingId(response.data.optString("purchaseId"), spObj);
                        // The success event goes out with no details and is marked not failed;
                        // pending ids are uploaded only after the new entry has been added.
                        owner.sendPurchaseEvent(owner.pendingCampaignId, null, false, null);
                        owner.uploadPendingIds();
                        // Set last, so an exception thrown by any earlier put leaves the response
                        // treated as empty.
                        isResponseEmpty = false;
                    } catch (JSONException e) {
                    }
                }
            }
        }

        if (isResponseEmpty) {

            if (owner.listener != null) {
                // The listener gets an empty reason here, while the analytics event below carries
                // the fixed text "Response is Empty".
                owner.listener.onFailed(offer.getCampaignId(), statusCode, "");
            }
            Map analyticsDetails = new HashMap<>();
            analyticsDetails.put(AnalyticsEvent.Key.statusCode.toString(), statusCode);
            analyticsDetails.put(
                    AnalyticsEvent.Key.failureReason.toString(), "Response is Empty");
            owner.sendPurchaseEvent(offer.getCampaignId(), analyticsDetails, true, plan);
        }

    }

    @Override
    protected boolean onFailure(int statusCode, FailureType failureType, Response<JSONObject> response) {
        // Taken from error.message when the body has an error key, otherwise from the failure
        // type's text, otherwise left empty; an empty reason selects the default text in the 410
        // toast below.
        String reason = "";
        reportApiCall(response, statusCode, null);

        if (response != null && response.data != null && response.data.has("error")) {
            reason = response.data.optJSONObject("error").optString("message");
        } else {
            if (failureType != null && !TextUtils.isEmpty(failureType.toString())) {
                reason = failureType.toString();
            }
        }
        if (owner.listener != null) {
            owner.listener.onFailed(offer.getCampaignId(), statusCode, reason);
        }
        Map analyticsDetails = new HashMap<>();
        analyticsDetails.put(AnalyticsEvent.Key.statusCode.toString(), statusCode);
        analyticsDetails.put(
                AnalyticsEvent.Key.failureReason.toString(), reason);
        owner.sendPurchaseEvent(offer.getCampaignId(), analyticsDetails, true, plan);

        // HTTP 410 Gone refreshes the catalog and shows the server's reason, or the
        // offer-no-longer-available text when no reason was found; every other status shows the
        // generic validation-issue text.
        if (statusCode == 410) {
            PurchaseManager purchaseManager = ServiceLocator
                    .get(PurchaseManager.class);
            // sync packages
            purchaseManager.refreshCatalog();
            if (TextUtils.isEmpty(reason)) {
                AppUtils.showToast(Messages.StringKeys.offer_no_longer_available, 0, false);
            } else {
                AppUtils.showToast(reason, 0, false);
            }

        } else {

            AppUtils.showToast(Messages.StringKeys.other_issue_in_validating_offer, 0,
                    false);
        }

        if (response != null && response.data != null) {
            Logger.debug(OperatorPurchaseManager.LOG_TAG, "response: " + String.valueOf(response.data));
        } else {
            Logger.debug(OperatorPurchaseManager.LOG_TAG, "********response is null **********");
        }


        // Base handling runs last, after the listener, analytics and toast, and its boolean result
        // is returned unchanged.
        return super.onFailure(statusCode, failureType, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception exception) {
        String reason = "";

        // getMessage may return null, so the reason passed to the listener can be null as well as
        // empty.
        if (exception != null) {
            reason = exception.getMessage();
        }

        if (owner.listener != null) {
            owner.listener.onFailed(offer.getCampaignId(), statusCode, reason);
        }

        reportApiCall(null, statusCode, exception);
        Map analyticsDetails = new HashMap<>();
        analyticsDetails.put(AnalyticsEvent.Key.statusCode.toString(), statusCode);
        analyticsDetails.put(
                AnalyticsEvent.Key.failureReason.toString(), exception != null ? exception.getMessage() : "");
        owner.sendPurchaseEvent(offer.getCampaignId(), analyticsDetails, true, plan);
        Logger.error(exception);
        Logger.error(OperatorPurchaseManager.LOG_TAG, "statusCode: " + statusCode);
        // Unlike onFailure, errors have no 410 branch and always show the generic validation-issue
        // text.
        AppUtils.showToast(AppUtils.getString(Messages.StringKeys.other_issue_in_validating_offer), 0, false);

        return super.onError(statusCode, exception);
    }
}
