/*
 * Handles the API reply to a purchase request for one subscription plan and passes the outcome to
 * the manager's analytics and listener. A successful reply with a body stores the purchase's
 * campaign id on the manager as pendingCampaignId, which JsonResponseCallback later uses for its
 * PENDING status event, and may ask the listener to refresh. The report map built in the failing
 * paths holds the status code and a failure reason under the AnalyticsEvent parameter names.
 */
package com.meltario.freeway.android.operatorbilling;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.api.Subscription;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each outcome sends one purchase analytics event for the campaign. A missing body, a failure
 * response or an exception carries a report and calls onCancelled.
 */
class StatusReportCallback extends ApiCallback<JSONObject> {
    final OperatorPurchaseManager owner;
    /**
     * Supplies the campaign id for every analytics event and for pendingCampaignId.
     */
    final Subscription.Purchase purchase;
    /**
     * Passed unchanged with each analytics event.
     */
    final Subscription.SubscriptionPlan plan;
    StatusReportCallback (OperatorPurchaseManager owner, Handler handler, DialogBuilder dialogBuilder, Activity activity, boolean ignoreNetworkException, Subscription.Purchase purchase, Subscription.SubscriptionPlan plan) {
        super(handler, dialogBuilder, activity, ignoreNetworkException);
        this.owner = owner;
        this.purchase = purchase;
        this.plan = plan;
    }

    @Override
    protected void onSuccess(int statusCode, Response<JSONObject> response) {
        super.onSuccess(statusCode, response);
        boolean fail = false;
        // Success counts only when a body was parsed; a null response or null data falls through
        // to the failure report below.
        if (response!=null && response.data!=null){
            reportApiCall(response,statusCode,null);
            Logger.debug(OperatorPurchaseManager.LOG_TAG, response.data.toString());
            // JsonResponseCallback later reports this campaign as PENDING while its purchase is pending.
            owner.pendingCampaignId = purchase.getCampaignId();
            // Sent with no report map, unlike every failure path, which passes the status code and
            // a reason.
            owner.sendMyDataPurchaseEvent(owner.pendingCampaignId, null, plan);
            // A body without "message" still sends the event but calls neither onRefresh nor
            // onCancelled.
            if (response.data.has("message")) {
                if (owner.listener != null) {
                    owner.listener.onRefresh();
                }
            }
        }else{
            fail  = true;
        }

        // e.g. statusCode 200 with no body sends failureReason "Response is Empty" and cancels.
        if (fail){
            //send analytics here
            Map<String,Object> report = new HashMap<String, Object>();
            report.put(AnalyticsEvent.Param.statusCode.toString(), statusCode);
            report.put(AnalyticsEvent.Param.failureReason.toString(),"Response is Empty");
            owner.sendMyDataPurchaseEvent(purchase.getCampaignId(), report, plan);
            if (owner.listener != null) {
                owner.listener.onCancelled();
            }
        }

    }

    @Override
    protected boolean onFailure(int statusCode, FailureType error, Response<JSONObject> response) {
        // The reason comes from the body's error.message first, then from the failure type's text,
        // and stays null if neither exists; e.g. {"error":{"message":"Limit reached"}} gives
        // "Limit reached".
        String errorMessage = null;
        if (response!=null && response.data!=null && response.data.has("error")) {
            JSONObject errorBody = response.data.optJSONObject("error");
            errorMessage = errorBody.optString("message");
        } else if (error!=null && !TextUtils.isEmpty(error.toString())) {
            errorMessage = error.toString();
        }

        Logger.error(OperatorPurchaseManager.LOG_TAG, "errorMessage: " + errorMessage);
        //send analytics here
        Map<String,Object> report = new HashMap<String, Object>();
        report.put(AnalyticsEvent.Param.statusCode.toString(), statusCode);
        report.put(AnalyticsEvent.Param.failureReason.toString(), errorMessage);
        owner.sendMyDataPurchaseEvent(purchase.getCampaignId(), report, plan);
        // Analytics and the listener run before reportApiCall and the base class's failure
        // handling, so onCancelled fires before the base class handles the failure.
        if (owner.listener != null) {
            owner.listener.onCancelled();
        }
        reportApiCall(response,statusCode,null);
        return super.onFailure(statusCode, error, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        Map<String, Object> report=new HashMap<String, Object>();
        report.put(AnalyticsEvent.Param.statusCode.toString(), statusCode);
        // A null exception still yields a report, with an empty reason instead of a message.
        report.put(AnalyticsEvent.Param.failureReason.toString(), e!=null?e.getMessage():"");
        owner.sendMyDataPurchaseEvent(purchase.getCampaignId(),report,plan);
        if (owner.listener != null) {
            owner.listener.onCancelled();
        }
        reportApiCall(null,statusCode,e);
        return super.onError(statusCode, e);
    }
}
