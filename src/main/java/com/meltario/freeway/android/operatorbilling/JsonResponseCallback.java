/*
 * Handles the API reply to an upload of pending purchase ids and decides whether the manager keeps
 * retrying. A reply body goes to the manager's verify handling together with the items that were
 * sent. Once no pending ids remain, the manager's timer is cancelled; otherwise a retry is
 * scheduled. Failures and errors always schedule a retry before the base class handles them.
 */
package com.meltario.freeway.android.operatorbilling;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.model.NotificationModel;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonResponseCallback extends ApiCallback<JSONObject> {

    final OperatorPurchaseManager owner;
    /**
     * Items sent in the request, passed back to handleVerifyResponse along with the reply body.
     */
    final JSONArray items;
    JsonResponseCallback(OperatorPurchaseManager owner, Handler handler, DialogBuilder dialogBuilder, Activity activity, boolean ignoreNetworkException, JSONArray items) {
        super(handler, dialogBuilder, activity, ignoreNetworkException);
        this.owner = owner;
        this.items = items;
    }

    @Override
    protected void onSuccess(int statusCode, Response<JSONObject> response) {
        super.onSuccess(statusCode, response);
        // without a response body the upload is retried
        boolean retry = true;
        reportApiCall(response,statusCode,null);
        if (response!=null && response.data!=null){
            Logger.debug(OperatorPurchaseManager.LOG_TAG, response.data.toString());

            owner.handleVerifyResponse(response.data, items);
            // When the manager says the dialog can go, the campaign recorded by
            // StatusReportCallback is reported as PENDING before the dismissal is announced.
            if (owner.shouldDismissDialog()) {
                owner.sendPurchaseStatusEvent(owner.pendingCampaignId, null, NotificationModel.Status.PENDING);
                owner.notifyDismissed();
            }
            // Read after handleVerifyResponse has run, so a retry happens only while ids remain;
            // e.g. length 1 schedules a retry, and length 0 cancels the timer.
            retry = owner.pendingIds.length() > 0;
        }

        if (retry)
            owner.scheduleRetry();
        else
            owner.cancelTimer();

    }

    @Override
    protected boolean onFailure(int statusCode, FailureType error, Response<JSONObject> response) {
        owner.scheduleRetry();
        reportApiCall(response,statusCode,null);
        if (response!=null && response.data!=null){
            Logger.error(OperatorPurchaseManager.LOG_TAG, "response: "+response.data);
        }else{
            Logger.error(OperatorPurchaseManager.LOG_TAG,"********response is null **********");
        }
        return super.onFailure(statusCode, error, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        owner.scheduleRetry();
        reportApiCall(null,statusCode,e);
        Logger.error(e);
        Logger.error(OperatorPurchaseManager.LOG_TAG, "statusCode: "+statusCode);
        return super.onError(statusCode, e);
    }
}
