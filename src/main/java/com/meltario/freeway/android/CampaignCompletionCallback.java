/*
 * Handles the server's answer to one campaign-completion request sent by OfferCompletionTracker
 * and turns each outcome into tracker bookkeeping plus one analytics event. Failure and error
 * always free the campaign's in-progress state and put the list entry back. Success frees the
 * state only when a body was parsed, and then drops or re-queues the entry depending on the body's
 * status. When the request belongs to a retry round, the tracker's remove and handle methods go on
 * to send the next unretried entry, so these callbacks are what keep a round moving one request at
 * a time.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.api.model.Purchase;

import org.json.JSONObject;

class CampaignCompletionCallback extends ApiCallback<JSONObject> {

    final OfferCompletionTracker tracker;
    final Purchase campaign;
    /**
     * The list entry this request was taken from, handed back to the tracker so it can be dropped
     * or re-queued.
     */
    final OfferCompletionTracker.FailedCampaign  failedEntry;
    /**
     * The tracker chains to the next entry only when this is true.
     */
    final boolean fromRetry;
    /**
     * Server time read from preferences just before sending; it is used only in the analytics
     * event.
     */
    final long cachedServerTime;

    CampaignCompletionCallback(OfferCompletionTracker tracker, Handler mainHandler, DialogBuilder builder,
                              Activity activity, boolean hideErrorDialog, Purchase campaign,
                              OfferCompletionTracker.FailedCampaign failedEntry,
                               boolean isFromRetry, long cachedServerTime) {
        super(mainHandler, builder, activity, hideErrorDialog);
        this.tracker = tracker;
        this.campaign = campaign;
        this.failedEntry = failedEntry;
        this.fromRetry = isFromRetry;
        this.cachedServerTime = cachedServerTime;
    }

    @Override
    protected void onSuccess(int statusCode, Response<JSONObject> result) {
        super.onSuccess(statusCode, result);
        reportApiCall(result, statusCode, null);

        Logger.debug(OfferCompletionTracker.TAG, "On Success: " + statusCode + ", campaign: " + campaign.getCampaignId());

        // -1 means "no status": trackCompletion leaves the status field out for negative values,
        // so a success without a body reports only the HTTP code.
        int status = -1;
        String serverTime = null;
        if(result != null && result.data != null) {
            status = result.data.optInt("status");
            serverTime = result.data.optString("serverTime");
            // Freed only when a body exists, so a later send of this campaign is not blocked as
            // IN_PROGRESS.
            tracker.removeCampaignState(campaign);
            if (status == 1) {
                String completedOn = result.data.optString("completedOn");
                campaign.setCompletedOn(completedOn);
                campaign.setCompleted(true);
                tracker.removeFailedCampaign(failedEntry, fromRetry);
            } else if (status == 0) {
                // Status 0 is still treated as final: the entry is dropped, not retried.
                Logger.debug(OfferCompletionTracker.TAG, "On Success:  This shouldn't happen. status: " + status + ", campaign  id: " + campaign.getCampaignId());
                tracker.removeFailedCampaign(failedEntry, fromRetry);
            } else {
                Logger.debug(OfferCompletionTracker.TAG, "On Success:  status: " + status + ", campaign  id: " + campaign.getCampaignId());
                // Any other status, e.g. 2, puts the entry back on the failed list, flagged as
                // retried when part of a round, so the next round sends it again.
                tracker.handleFailedCampaign(failedEntry, fromRetry);
            }
        }
        // Runs even without a body, so every success produces exactly one event.
        tracker.trackCompletion(campaign, statusCode, status, serverTime, null, cachedServerTime);
    }

    @Override
    protected boolean onFailure(int statusCode, NetworkCallback.FailureType failureType, Response<JSONObject> result) {
        Logger.debug(OfferCompletionTracker.TAG, "On Fail, campaign: " + campaign.getCampaignId());
        reportApiCall(result, statusCode, null);

        // The state is cleared and the entry re-queued before the body is read, so this
        // bookkeeping happens even when no body arrived.
        tracker.removeCampaignState(campaign);
        tracker.handleFailedCampaign(failedEntry, fromRetry);

        String serverTime = null;
        String errorMessage = null;

        if(result != null && result.data != null) {

            serverTime = result.data.optString("serverTime");
            if(result.data.has("error")) {
                // If "error" is present but not an object, the message stays null and no failure
                // reason is reported.
                JSONObject errorJson = result.data.optJSONObject("error");
                if(errorJson != null) {
                    errorMessage = errorJson.optString("message");
                }
            }
        }
        tracker.trackCompletion(campaign, statusCode, -1, serverTime, errorMessage, cachedServerTime);
        return super.onFailure(statusCode, failureType, result);
    }

    @Override
    protected boolean onError(int statusCode, Exception error) {
        Logger.debug(OfferCompletionTracker.TAG, "onError: statusCode=" + statusCode + ", campaign: " + campaign.getCampaignId());
        Logger.error(error);
        reportApiCall(null, statusCode, error);

        tracker.removeCampaignState(campaign);
        tracker.handleFailedCampaign(failedEntry, fromRetry);

        // The null check avoids calling getMessage on a missing exception; the message becomes the
        // reported failure reason.
        tracker.trackCompletion(campaign, statusCode, -1, null, error != null ? error.getMessage() : null, cachedServerTime);
        return super.onError(statusCode, error);
    }
}
