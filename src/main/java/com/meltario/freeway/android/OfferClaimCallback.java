/*
 * Receives the result of an offer-claim request for SponsoredOfferManager and passes each outcome
 * to its handleResult with the request code given at construction. Failure and error also mark the
 * offer id as failed. Every path sets the manager's resultReceived flag, but failure sets it
 * before handleResult runs, while success and error set it after.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.core.lib.util.Logger;

import org.json.JSONObject;

class OfferClaimCallback extends ApiCallback<JSONObject> {

    /**
     * Passed back unchanged so the manager can tell which request this result belongs to.
     */
    final int requestCode;
    final String offerId;
    final SponsoredOfferManager outer;

    OfferClaimCallback(SponsoredOfferManager outer, Handler mainHandler, DialogBuilder builder,
                              Activity activity, boolean hideErrorDialog, int pRequestCode, String pOfferId) {
        super(mainHandler, builder, activity, hideErrorDialog);
        this.outer = outer;
        this.requestCode = pRequestCode;
        this.offerId = pOfferId;
    }

    @Override
    protected void onSuccess(int statusCode, Response<JSONObject> result) {
        super.onSuccess(statusCode, result);
        outer.handleResult(this, result, statusCode, null, requestCode);
        outer.resultReceived = true;
        Logger.debug(SponsoredOfferManager.TAG, " onSuccess: statusCode = " + result.data);
    }

    @Override
    protected boolean onFailure(int statusCode, NetworkCallback.FailureType failureType, Response<JSONObject> result) {
        Logger.debug(SponsoredOfferManager.TAG, " On Fail");
        // Marked before handleResult, so the handler already sees the offer as failed; on error
        // the order is reversed.
        outer.markOfferFailed(offerId);
        outer.resultReceived = true;
        this.outer.handleResult(this, result, statusCode, null, requestCode);
        return super.onFailure(statusCode, failureType, result);
    }

    @Override
    protected boolean onError(int statusCode, Exception error) {
        Logger.debug(SponsoredOfferManager.TAG, " On onError");
        Logger.error(error);

        this.outer.handleResult(this, null, statusCode, error, requestCode);
        this.outer.markOfferFailed(offerId);
        this.outer.resultReceived = true;
        return super.onError(statusCode, error);
    }
}
