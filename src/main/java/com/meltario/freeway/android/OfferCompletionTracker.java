/*
 * Makes sure campaign completions reach the server. Each completion is wrapped in a FailedCampaign
 * entry, kept in a shared list and sent again until CampaignCompletionCallback reports a final
 * answer. A retry round first clears every entry's retried flag and then sends one entry. Each
 * answer drops or re-queues that entry and sends the next unretried one, so the round runs one
 * request at a time until none is left. A per-campaign IN_PROGRESS state stops a campaign already
 * in flight from being sent again. scheduleRetries starts a round every five minutes on one
 * background thread; listLock guards the list and mapLock the state map.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkState;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.api.model.Purchase;
import com.meltario.freeway.android.util.DateUtils;
import com.meltario.vpn.core.data.campaign.Reason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferCompletionTracker {

    protected static final String TAG = LogTag.create(LogTag.Module.SPON_LIB, "OfferCompletionTracker");
    private static final Object listLock = new Object();
    private static final Object mapLock = new Object();
    /**
     * Created when the class is initialized, so ServiceLocator must already provide AppPreferences
     * and AnalyticsEvent by then.
     */
    private static OfferCompletionTracker instance = new OfferCompletionTracker();
    private ScheduledExecutorService executor;
    private Future scheduledFuture;
    /**
     * Campaign id to send state; a missing key is treated like IDLE.
     */
    private Map<Integer, CampaignState> campaignStates = new HashMap<Integer, CampaignState>();
    private AppPreferences appPreferences;
    private AnalyticsEvent analytics;
    /**
     * Every add checks contains first, so at most one entry per campaign id is kept.
     */
    private List<FailedCampaign> failedCampaigns = new ArrayList<FailedCampaign>();

    /**
     * Queues completed purchases for sending. With canClear the old list is emptied first.
     * Duplicate campaign ids collapse to one entry, e.g. ids 7 and 7 give one. A non-empty input
     * starts a retry round at once.
     */
    public void setCompletedCampaigns(List<Purchase> purchaseList, boolean canClear) {
        Logger.debug(TAG, "completedCampaignsList: " + purchaseList + ", size: " + (purchaseList == null ? "null" :
                purchaseList.size()) + ", shouldReplaceList: " + canClear);
        // The clear happens even when the new list is null or empty.
        if (canClear) {
            clearFailedCampaigns();
        }
        if (purchaseList != null && !purchaseList.isEmpty()) {
            synchronized (listLock) {
                for (Purchase p : purchaseList) {
                    FailedCampaign f = new FailedCampaign(p, true);
                    if (!failedCampaigns.contains(f)) {
                        Logger.debug(TAG, "Adding campaign. ID: " + p.getCampaignId());
                        failedCampaigns.add(f);
                    }
                }
            }
            retryAll();
        }
    }

    private OfferCompletionTracker() {
        appPreferences = ServiceLocator.get(AppPreferences.class);
        analytics = ServiceLocator.get(AnalyticsEvent.class);
    }

    public static OfferCompletionTracker getInstance() {
        return instance;
    }

    public void clearFailedCampaigns() {
        synchronized (listLock) {
            if (failedCampaigns != null) {
                failedCampaigns.clear();
            }
        }
    }

    public void reset() {
        stopRetries();
        clearFailedCampaigns();
    }

    /**
     * Replaces any running schedule. It runs TrackerRetryTask every 300000 ms, which is five
     * minutes, starting either at once or after one full period.
     */
    public void scheduleRetries(boolean runImmediately) {
        stopRetries();
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        long initialDelay = runImmediately ? 0L : 300000L;
        scheduledFuture = executor.scheduleAtFixedRate(new TrackerRetryTask(this), initialDelay, 300000L, TimeUnit.MILLISECONDS);
    }

    public void startRetries() {
        scheduleRetries(false);
    }

    /**
     * stopRetries interrupts a running task and shuts the executor down. Both fields are nulled
     * because a shut-down executor cannot accept new tasks, and scheduleRetries then builds a
     * fresh one.
     */
    public void stopRetries() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        scheduledFuture = null;
        executor = null;
    }

    /**
     * Puts an entry back on the list and ignores null. From a retry, the entry is first flagged as
     * retried so the current round skips it, and the next unretried entry is then sent.
     */
    public void handleFailedCampaign(FailedCampaign failure, boolean isFromRetry) {

        if (failure == null) {
            return;
        }
        if (isFromRetry) {
            failure.setRetried(true);
        }
        synchronized (listLock) {
            if (!failedCampaigns.contains(failure)) {
                Logger.debug(TAG, "handledFailedCampaigns:: Failure list contains CamapignId: " + (failure == null ? null : failure.campaign.getCampaignId()) + ", Removing it. isFromRetry: " + isFromRetry);
                failedCampaigns.add(failure);
            }
            if (isFromRetry) {
                tryNextFailed(isFromRetry);
            }
        }
    }

    /**
     * Drops an entry after a final answer and sends the next one. Outside a retry it does nothing.
     */
    void removeFailedCampaign(FailedCampaign failure, boolean isFromRetry) {
        synchronized (listLock) {
            if (isFromRetry) {
                if (failedCampaigns.contains(failure)) {
                    failedCampaigns.remove(failure);
                }
                tryNextFailed(isFromRetry);
            }
        }
    }

    // Takes the first campaign not yet retried in this round out of the list and sends it again.
    private void tryNextFailed(boolean isFromRetry) {
        Logger.debug(TAG, "tryNext => isFromRetry: " + isFromRetry);
        if (!isFromRetry) {
            return;
        }

        synchronized (listLock) {
            FailedCampaign f = null;
            // f is reset to null after each retried entry, so if every entry is retried nothing is
            // sent and the round ends. Trace: with [A retried, B not], B is removed and sent.
            for (Iterator<FailedCampaign> it = failedCampaigns.iterator(); it.hasNext(); ) {
                f = it.next();
                Logger.debug(TAG, "tryNext => Campaign: " + f.campaign.getCampaignId() + ", isRetried: " + f.isRetried());
                if (!f.isRetried()) {
                    it.remove();
                    break;
                }
                f = null;
            }

            if (f != null) {
                callCampaignCompletionApi(f, isFromRetry);
            }
        }
    }

    /**
     * Starts a round by marking every entry unretried and sending one; the callbacks chain the
     * rest. Exceptions are logged, not thrown, so a scheduled run does not end the periodic
     * schedule.
     */
    public void retryAll() {
        try {
            synchronized (listLock) {
                Logger.debug(TAG, "retryAll:: mSponsoredOfferCompletionFailureList Size: " + (failedCampaigns == null ? null : failedCampaigns.size()));
                if (failedCampaigns != null && !failedCampaigns.isEmpty()) {
                    for (FailedCampaign f : failedCampaigns) {
                        f.setRetried(false);
                    }
                    tryNextFailed(true);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "retryAll:: " + ex.toString());
        }
    }

    private void callCampaignCompletionApi(FailedCampaign failure, boolean isFromRetry) {
        if (failure == null) {
            return;
        }
        // Offline: the entry stays on the list and nothing is sent. Since no callback will follow,
        // this also ends the current round.
        if (!NetworkState.isAvailable()) {
            synchronized (listLock) {
                if (!failedCampaigns.contains(failure)) {
                    failedCampaigns.add(failure);
                }
                return;
            }
        } else {
            synchronized (listLock) {
                if (failedCampaigns.contains(failure)) {
                    Logger.debug(TAG, "callCampaignCompletionApi:: Failure list contains: " + failure + ", Removing it. isFromRetry: " + isFromRetry);
                    failedCampaigns.remove(failure);
                }
            }
        }
        Purchase campaign = failure.campaign;
        if (campaign == null) {
            return;
        }
        CampaignState state = getCampaignState(campaign);

        // Only an unknown or IDLE campaign is sent. While it is IN_PROGRESS, a retry re-queues the
        // entry as retried and moves on, so a campaign in flight is not sent a second time from
        // the list.
        if (state == null || state == CampaignState.IDLE) {
            setCampaignState(campaign, CampaignState.IN_PROGRESS);
        } else {
            if (isFromRetry) {
                handleFailedCampaign(failure, isFromRetry);
            }
            return;
        }

        JSONObject json = new JSONObject();
        try {
            // A JSONException is only printed, so the request still goes out with whatever fields
            // were put.
            json.put("token", appPreferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true));
            json.put("claimId", campaign.getClaimId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long cachedServerTime = appPreferences.getLong(AppPreferences.PreferenceKey.CURRENT_SERVER_TIME, true);

        try {

            // The callback hides error dialogs and uses the current activity's dialog builder when
            // an activity exists.
            CampaignCompletionCallback campaignCompletionCallback = new CampaignCompletionCallback(this, null,
                    BaseFreewayApplication.currentActivity != null ? BaseFreewayApplication.currentActivity.dialogBuilder : null,
                    BaseFreewayApplication.currentActivity, true, campaign, failure, isFromRetry, cachedServerTime);
            RequestExecutor.ApiResponseHandler responseHandler = new RequestExecutor.ApiResponseHandler(appPreferences, false, false);

            RequestExecutor.execute(campaignCompletionCallback, json, responseHandler, true);

        } catch (InterruptedException e) {
            // Not sent: the campaign is free again and its entry goes back on the list.
            removeCampaignState(campaign);
            handleFailedCampaign(failure, false);
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds one CAMPAIGN_COMPLETED event and sends nothing for a null campaign. Optional fields
     * are added only when present: status when not negative (callers pass -1 for none), texts when
     * not empty, times when set.
     */
    final void trackCompletion(Purchase campaign, int httpStatus, int status, String serverTime, String errorMsg, long cachedServerTime) {
        if (campaign != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(AnalyticsEvent.Param.campaignId.name(), campaign.getCampaignId());
            data.put(AnalyticsEvent.Param.claimId.name(), campaign.getClaimId());
            data.put(AnalyticsEvent.Param.httpStatus.name(), httpStatus);
            if (status > -1) {
                data.put(AnalyticsEvent.Param.status.name(), status);
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                data.put(AnalyticsEvent.Param.failureReason.name(), errorMsg);
            }
            if (!TextUtils.isEmpty(campaign.getCompletedOn())) {
                data.put(AnalyticsEvent.Param.completedOn.name(), campaign.getCompletedOn());
            }
            data.put(AnalyticsEvent.Param.claimedOn.name(), campaign.getClaimedOn());
            if (!TextUtils.isEmpty(serverTime)) {
                data.put(AnalyticsEvent.Param.serverTime.name(), serverTime);
            }
            if (campaign.getOfferExpiryTime() > -1) {
                data.put(AnalyticsEvent.Param.offerExpiryTime.name(), DateUtils.format(campaign.getOfferExpiryTime(),
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true));
            }
            // A value of 0 or less counts as no cached time.
            if (cachedServerTime > 0) {
                data.put(AnalyticsEvent.Param.cachedServerTime.name(), DateUtils.format(cachedServerTime,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true));
            }
            Reason reason = campaign.getExpiredReason();
            if (reason != null) {
                data.put(AnalyticsEvent.Param.expiredReason.name(), reason.name());
            }
            analytics.track(AnalyticsEvent.Type.CAMPAIGN_COMPLETED, data);
        }
    }

    private void setCampaignState(Purchase campaign, CampaignState state) {
        if (campaign != null) {
            synchronized (mapLock) {
                campaignStates.put(campaign.getCampaignId(), state);
            }
        }
    }

    void removeCampaignState(Purchase campaign) {
        if (campaign != null) {
            synchronized (mapLock) {
                campaignStates.remove(Integer.valueOf(campaign.getCampaignId()));
            }
        }
    }

    /**
     * Returns null for an unknown campaign; the caller treats that like IDLE.
     */
    private CampaignState getCampaignState(Purchase campaign) {
        if (campaign == null) {
            return null;
        }
        synchronized (mapLock) {
            return campaignStates.get(campaign.getCampaignId());
        }
    }

    /**
     * One queued completion. retried marks that the entry has already been handled in the current
     * round.
     */
    static class FailedCampaign {

        private final Purchase campaign;
        private final boolean fromCompletion;
        private boolean retried;

        private FailedCampaign(Purchase campaign, boolean fromCompletion) {
            this.campaign = campaign;
            this.fromCompletion = fromCompletion;
        }

        public void setRetried(boolean isRetried) {
            this.retried = isRetried;
        }

        public boolean isRetried() {
            return this.retried;
        }

        // Entries are equal when they refer to the same campaign id.
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof FailedCampaign)) return false;
            FailedCampaign temp = (FailedCampaign) o;

            // An entry whose campaign is null equals no other entry, so contains checks never
            // match it.
            return campaign != null && temp.campaign != null && campaign.getCampaignId() == temp.campaign.getCampaignId();
        }
    }

    /**
     * removeCampaignState, not IDLE, is what frees a campaign; absence from the map counts as
     * IDLE.
     */
    enum CampaignState {
        IDLE, IN_PROGRESS
    }
}
