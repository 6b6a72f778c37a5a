package com.meltario.freeway.android.operatorbilling;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.core.sdk.logging.Logger;
import com.core.sdk.network.error.ApiError;
import com.core.sdk.network.response.ApiResponse;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.data.Subscription;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each outcome sends one purchase analytics event for the purchase id. A missing body, a failure
 * response or an exception carries a report and calls onFailure.
 */
class StatusReportCallback extends ApiCallback<JSONObject> {
    final OperatorPurchaseManager owner;
    final Subscription.Purchase builder;
    final Subscription.SubscriptionPlan callback;
    StatusReportCallback (OperatorPurchaseManager owner, Handler handler, DialogBuilder dialogBuilder, Activity activity, boolean ignoreNetworkException, Subscription.Purchase builder, Subscription.SubscriptionPlan callback) {
        super(handler, dialogBuilder, activity, ignoreNetworkException);
        this.owner = owner;
        this.builder = builder;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(int i, ApiResponse<JSONObject> response) {
        super.onSuccess(i, response);
        boolean fail = false;
        if (response!=null && response.body!=null){
            reportApiCall(response,i,null);
            Logger.log(OperatorPurchaseManager.LOG_TAG, response.body.toString());
            // JsonResponseCallback later reports this id as PENDING when a campaign is pending.
            owner.pendingPurchaseId = builder.getPurchaseId();
            owner.sendMyDataPurchaseEvent(owner.pendingPurchaseId, null, callback);
            // A body without "message" still sends the event but calls neither onSuccess nor
            // onFailure.
            if (response.body.has("message")) {
                if (owner.listener != null) {
                    owner.listener.onSuccess();
                }
            }
        }else{
            // A null response or body counts as failure and is reported with the reason "Response
            // is Empty".
            fail  = true;
        }

        if (fail){
            //send analytics here
            Map<String,Object> report = new HashMap<String, Object>();
            report.put(AnalyticsEvent.Param.statusCode.toString(), i);
            report.put(AnalyticsEvent.Param.failureReason.toString(),"Response is Empty");
            owner.sendMyDataPurchaseEvent(builder.getPurchaseId(), report, callback);
            if (owner.listener != null) {
                owner.listener.onFailure();
            }
        }

    }

    @Override
    protected boolean onFailureResponse(int i, ApiError error, ApiResponse<JSONObject> response) {
        String errorMessage = null;
        // The message from the "error" object takes precedence over error.toString(). If neither
        // is available, failureReason is null.
        if (response!=null && response.body!=null && response.body.has("error")) {
            JSONObject errorBody = response.body.optJSONObject("error");
            errorMessage = errorBody.optString("message");
        } else if (error!=null && !TextUtils.isEmpty(error.toString())) {
            errorMessage = error.toString();
        }

        Logger.logError(OperatorPurchaseManager.LOG_TAG, "errorMessage: " + errorMessage);
        //send analytics here
        Map<String,Object> report = new HashMap<String, Object>();
        report.put(AnalyticsEvent.Param.statusCode.toString(), i);
        report.put(AnalyticsEvent.Param.failureReason.toString(), errorMessage);
        owner.sendMyDataPurchaseEvent(builder.getPurchaseId(), report, callback);
        if (owner.listener != null) {
            owner.listener.onFailure();
        }
        reportApiCall(response,i,null);
        return super.onFailureResponse(i, error, response);
    }

    @Override
    protected boolean onException(int i, Exception e) {
        Map<String, Object> report=new HashMap<String, Object>();
        report.put(AnalyticsEvent.Param.statusCode.toString(), i);
        // A null exception is reported with an empty reason.
        report.put(AnalyticsEvent.Param.failureReason.toString(), e!=null?e.getMessage():"");
        owner.sendMyDataPurchaseEvent(builder.getPurchaseId(),report,callback);
        if (owner.listener != null) {
            owner.listener.onFailure();
        }
        reportApiCall(null,i,e);
        return super.onException(i, e);
    }
}
