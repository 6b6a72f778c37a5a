/*
 * Keeps the app's Branch referral state: cached share links, pending and redeemed referral
 * credits, and timers for credit checks and history pruning. Most public methods do nothing unless
 * the brand is the default one. initialize must run first, since preferences and the branch
 * instance are set only there. resolveBranchUrl serves a cached URL keyed by messageId_refKey or
 * generates a new link. handleAppOpen starts the credit session at most once. applyRedeemedCredits
 * records a redemption in preferences, listeners, analytics and a reward dialog. The URL cache is
 * guarded by its own monitor and the history array by historyLock.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.common.core.app.CoreApplication;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.utils.DataUnits;
import com.meltario.freeway.android.util.DateUtils;
import com.meltario.freeway.android.utils.DialogUtils;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.utils.RewardListener;
import com.meltario.freeway.res.Messages;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchManager implements ServiceLocator.Service {

    static final String tag = LogTag.create(LogTag.Module.SPON_LIB, "BranchIO");
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, well inside the int range.
     */
    private final int creditCheckIntervalMs = 6 * 60 * 60 * 1000; // 6hrs in milliseconds

    a.a.b.e branch;
    AppPreferences preferences;

    public BranchManager(Context context) {
        this.context = context;
    }

    @Override
    public void initialize() {
        if (isEnabled()) {
            preferences = ServiceLocator.get(AppPreferences.class);
            loadBranchUrls();
            loadRedeemedHistory();
            a.a.b.e.b(context);
            branch = a.a.b.e.a(CoreApplication.getContext());
        }
    }

    private boolean sessionStarted = false;
    /**
     * Set by initOnce so the credit session starts at most once; requestDataTopUp clears it again
     * when interrupted.
     */
    boolean initRequested = false;

    public void setIdentity(String userId) {
        if (isEnabled()) {
            a.a.b.e.a().a(userId);
        }
    }

    public void startSession(Activity activity) {
        if (isEnabled()) {
            // sessionStarted blocks a second session start until endSession resets it; the
            // activity's intent data is passed along.
            if (!sessionStarted) {
                branch.a(new BranchInitListener(this), activity.getIntent().getData(), activity);
                sessionStarted = true;
            }
        }
    }

    public void endSession() {
        if (isEnabled()) {
            clearBranchUrls();
            a.a.b.e.a().e();
            sessionStarted = false;
        }
    }

    /**
     * True only when enabled and the JSONObject returned by the shared instance contains
     * $identity_id; a null instance or null JSON gives false.
     */
    public boolean hasIdentity() {
        if (isEnabled()) {
            if (a.a.b.e.a() != null) {
                JSONObject installParams = a.a.b.e.a().g();
                if (installParams != null)
                    return installParams.has("$identity_id");
            }
        }
        return false;
    }

    public void setIdentityWithCallback(final String userId, final ResultListener listener) {
        if (isEnabled()) {
            a.a.b.e.a().a(userId, new ActionCallback(this, listener));
        }
    }

    public void resolveBranchUrl(final String messageId,
                                 final String accountNumber,
                                 final NotificationModel.InvitationChannel invitationChannel,
                                 final String refKey) {
        if (isEnabled()) {
            // refKey, not messageId, is compared with the stored message id; a new non-empty value
            // clears the whole URL cache before the lookup.
            updateMessageId(refKey);
            // optString gives an empty string for a missing key, so both a cache miss and an empty
            // cached value lead to a new link. Example: messageId m1 with refKey r1 looks up
            // m1_r1; a null refKey looks up m1_null.
            String branchUrl = getBranchUrl(messageId, refKey);
            if (TextUtils.isEmpty(branchUrl)) {
                generateLink(messageId, accountNumber, invitationChannel.name(), refKey);
            } else {
                notifyUrlListener(messageId, accountNumber, branchUrl);
            }
        }
    }

    private void generateLink(String messageId, String accountNumber, String channel, String refKey) {
        final a.a.b.b.b_2 branchUniversalObject = new a.a.b.b.b_2()
                .b(channel)
                .a("$android_deeplink_path", "custom/path")
                .d(accountNumber);

        // refKey is added to the link object only when non-empty. The callback gets messageId,
        // refKey and accountNumber to go with the result.
        if(!TextUtils.isEmpty(refKey)) {
            branchUniversalObject.a(refKey);
        }

        new a.a.a.a_2()
                .a(context, branchUniversalObject, new StringResultCallback(this, messageId, refKey, accountNumber));
    }

    public void handleAppOpen() {
        if (isEnabled()) {
            // The balance listener is refreshed before the session starts. When logged out,
            // initOnce is posted to the main looper instead of running on the calling thread.
            updateCredits();
            if (!AppUtils.isLoggedIn()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initOnce();
                    }
                });
            } else {
                initOnce();
            }
        }
    }

    final void initOnce() {
        if (!initRequested) {
            initRequested = true;
            startInitSession();
        }
    }

    final boolean hasPendingCredits(int currentCredit) {
        int accumulatedCredits = preferences.getInt(AppPreferences.PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM,
                true);
        // Example: no current credit but 3 stored pending credits still gives true.
        return currentCredit > 0 || accumulatedCredits > 0;
    }

    private void startInitSession() {
        branch.a(new CreditPointCallback(this));
    }

    final void redeemCredits(final int pendingCredits) {
        a.a.b.e.a().a(pendingCredits, new RedeemCreditsCallback(this, pendingCredits));
    }

    // adds the credits to the stored pending credits and returns the new total
    final int addPendingCredits(int currentCredit) {
        int accumulatedCredits = preferences.getInt(AppPreferences.PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM,
                true);
        // Example: 2 stored plus 5 new stores and returns 7.
        currentCredit = currentCredit + accumulatedCredits;
        preferences.put(AppPreferences.PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, currentCredit,
                true);
        return currentCredit;
    }

    final void requestDataTopUp(int amount) {
        try {
            // The amount is scaled by 1024 × 1024, so 5 becomes 5,242,880 bytes, sent as a decimal
            // string.
            long dataAmount = amount * 1024L * 1024L;    //in bytes
            String dataBytes = "" + dataAmount;

            // Uses the current activity's dialog builder when there is an activity, otherwise
            // null.
            RequestExecutor.executeWithKey(new BalanceRequest(this, null, BaseFreewayApplication.currentActivity != null ? BaseFreewayApplication.currentActivity.dialogBuilder : null, BaseFreewayApplication.currentActivity, true,
                            amount
                    ),
                    NotificationModel.RewardType.BRANCH_IO.name(),
                    dataBytes,
                    new RequestExecutor.ApiResponseHandler(preferences, true, false),
                    true);
        } catch (InterruptedException e) {
            // Clearing initRequested lets a later initOnce start the session again.
            initRequested = false;
            updateCredits();
            e.printStackTrace();
        }
    }

    void applyRedeemedCredits(int redeemedCredits, String balance) {
        /*
         * We internally maintain the history of redeemed credits.
         * so resetting the pending credits to 0
         * */
        preferences.put(AppPreferences.PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, 0, true);

        // The new total comes from the stored total before this redemption and is written under
        // the per-number key. updateCredits and reportCreditsEarned both read that key, so this
        // write must come before them.
        int redeemedCreditSum = getRedeemedCredits() + redeemedCredits;
        recordRedeemedCredit(redeemedCredits);
        preferences.put(buildHistoryKey(), redeemedCreditSum, true);

        updateCredits();

        reportCreditsEarned(redeemedCredits);

        preferences.put(AppPreferences.PreferenceKey.BALANCE, balance, true);

        notifyRewardListener();
        showRewardDialog(redeemedCredits);
    }

    /**
     * The total is kept per country code and phone number, so a different number starts from the
     * default 0.
     */
    private String buildHistoryKey() {
        return preferences.getString(AppPreferences.PreferenceKey.COUNTRY_CODE, true) +
                preferences.getString(AppPreferences.PreferenceKey.PHONE_NUMBER, true) +
                NotificationModel.StorageKey.TOTAL_BRANCH_REDEEMED_CREDIT.toString();
    }

    private int getRedeemedCredits() {
        return preferences.getIntOrDefault(
                buildHistoryKey(),
                "0",
                true);
    }

    /**
     * amount stays 0 for zero credits; otherwise credits × bytes per unit are priced with the
     * stored data rate. totalAmount is the total that already includes this redemption.
     */
    private void reportCreditsEarned(int redeemedCredits) {
        double amount = 0;
        if (redeemedCredits != 0) {
            String dataRate = preferences.getString(AppPreferences.PreferenceKey.DATA_RATE, true);
            long bytes = redeemedCredits * DataUnits.getBytesPerUnit();
            amount = AppUtils.computeAmount(dataRate, bytes);
        }

        //Send analytics
        AnalyticsEvent analyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
        Map<String, Object> params = new HashMap<>();
        params.put(AnalyticsEvent.ParamKey.type.toString(), NotificationModel.CreditType.REFERAL.toString());
        params.put(AnalyticsEvent.ParamKey.amount.toString(), amount);

        //Reporting total referral data earned to analytics
        params.put(AnalyticsEvent.ParamKey.totalAmount.toString(), getRedeemedCredits());


        analyticsEvent.track(AnalyticsEvent.EventType.CREDITS_EARNED, params);
    }

    public void checkCreditTimers(int intervalMs) {
        if (isEnabled()) {
            // Elapsed intervals add up in preferences until they reach the 6-hour limit; then the
            // counter resets to 0 and InitThread starts. Example: stored 21,000,000 plus 600,000
            // reaches 21,600,000 and triggers.
            int checkTime = preferences.getInt(AppPreferences.PreferenceKey.CHECK_BRANCH_CREDIT_TIME, true) + intervalMs;
            boolean needToCheckCredit = checkTime >= creditCheckIntervalMs;
            preferences.put(AppPreferences.PreferenceKey.CHECK_BRANCH_CREDIT_TIME, needToCheckCredit ? 0 : checkTime, true);
            if (needToCheckCredit) {
                new InitThread(this).start();
            }

            int pruneTime = preferences.getInt(AppPreferences.PreferenceKey.KEEP_BRANCH_HISTORY_TIME, true) + intervalMs;
            // 10 days is 10 × 86,400,000 = 864,000,000 ms, which still fits in an int; reaching it
            // resets the counter and starts LoadThread.
            boolean needToPruneHistory = pruneTime >= historyDays * 24 * 60 * 60 * 1000;
            preferences.put(AppPreferences.PreferenceKey.KEEP_BRANCH_HISTORY_TIME, needToPruneHistory ? 0 : pruneTime, true);
            if (needToPruneHistory) {
                new LoadThread(this).start();
            }
        }
    }

    private JSONObject branchUrls = new JSONObject();
    private JSONArray redeemedHistory = new JSONArray();
    /**
     * Guards redeemedHistory in pruneRedeemedHistory, recordRedeemedCredit and getRedeemedHistory.
     */
    private final Object historyLock = new Object();
    private final int historyDays = 10;
    private final long maxCacheBytes = 1024L * 1024L;   //1MB

    /**
     * A missing or unparsable stored history leaves the in-memory array as it was, empty at first.
     */
    private void loadRedeemedHistory() {
        String historyJson = preferences.getString(AppPreferences.PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY,
                true);
        try {
            if (!TextUtils.isEmpty(historyJson)) {
                redeemedHistory = new JSONArray(historyJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only entries whose redeemedTime falls within the last 10 days, then rewrites
     * preferences. Non-object entries and entries without redeemedTime, which read as 0, are
     * dropped. An empty history is left alone and nothing is written.
     */
    final void pruneRedeemedHistory() {
        synchronized (historyLock) {
            if (redeemedHistory != null && redeemedHistory.length() > 0) {
                JSONArray newRedeemedHistory = new JSONArray();
                for (int i = 0; i < redeemedHistory.length(); i++) {
                    JSONObject item = redeemedHistory.optJSONObject(i);
                    if (item != null) {
                        long redeemedTime = item.optLong("redeemedTime");
                        long earliestTime = DateUtils.getDaysAgoMillis(historyDays);
                        if (redeemedTime >= earliestTime)
                            newRedeemedHistory.put(item);
                    }
                }
                redeemedHistory = newRedeemedHistory;
                String buff = redeemedHistory.toString();
                preferences.put(AppPreferences.PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, buff, true);
            }
        }
    }

    /**
     * Each entry records the source, the current time and the credits; the whole array is
     * rewritten to preferences on every append.
     */
    private void recordRedeemedCredit(int redeemedCredits) {
        try {
            synchronized (historyLock) {
                if (redeemedHistory == null) {
                    redeemedHistory = new JSONArray();
                }
                JSONObject item = new JSONObject();
                item.put("source", NotificationModel.CreditSource.BRANCH_IO.getValue());
                item.put("redeemedTime", System.currentTimeMillis());
                item.put("dataEarned", redeemedCredits);

                redeemedHistory.put(item);
                String buff = redeemedHistory.toString();
                preferences.put(AppPreferences.PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, buff, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a copy made by re-parsing, so callers cannot change the stored history; returns null
     * when disabled or when the history is empty.
     */
    public JSONArray getRedeemedHistory() {
        if (isEnabled()) {
            synchronized (historyLock) {
                if (redeemedHistory != null && redeemedHistory.length() > 0) {
                    try {
                        return new JSONArray(redeemedHistory.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    private void updateMessageId(String messageId) {
        if (!TextUtils.isEmpty(messageId) && isNewMessageId(messageId)) {
            preferences.put(AppPreferences.PreferenceKey.MESSAGE_ID_FOR_BRANCH_URL, messageId, true);
            clearBranchUrls();
        }
    }

    private boolean isNewMessageId(String messageId) {
        String storedId = preferences.getString(AppPreferences.PreferenceKey.MESSAGE_ID_FOR_BRANCH_URL,
                true);
        // The comparison ignores case, so m1 and M1 count as the same id.
        if (!TextUtils.isEmpty(messageId))
            return !messageId.equalsIgnoreCase(storedId);
        return false;
    }

    private void clearBranchUrls() {
        synchronized (branchUrls) {
            // Clears both the stored and the in-memory cache.
            preferences.put(AppPreferences.PreferenceKey.BRANCH_URLS, null, true);
            branchUrls = new JSONObject();
        }
    }

    final void storeBranchUrl(String messageId, String refKey, String url) {
        try {
            if (branchUrls == null) {
                branchUrls = new JSONObject();
            }

            // Same messageId_refKey format that getBranchUrl reads, for example m1_r1.
            String finalRefKey = messageId + "_" + refKey;

            synchronized (branchUrls) {
                branchUrls.put(finalRefKey, url);

                String buff = branchUrls.toString();
                preferences.put(AppPreferences.PreferenceKey.BRANCH_URLS, buff, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBranchUrls() {
        String buff = preferences.getString(AppPreferences.PreferenceKey.BRANCH_URLS, true);

        try {
            if (!TextUtils.isEmpty(buff)) {
                branchUrls = new JSONObject(buff);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getBranchUrl(String messageId, String refKey) {
        String finalRefKey = messageId + "_" + refKey;
        String url = null;
        if (branchUrls != null) {
            synchronized (branchUrls) {
                url = branchUrls.optString(finalRefKey);
            }
        }
        return url;
    }


    /**
     * Context from the constructor, used for SDK setup, link generation and the background reward
     * dialog.
     */
    private Context context;
    private UrlListener urlListener;

    public interface UrlListener {
        void onUrlStored(final String messageId, final String mobileNumber, final String branchUrl);
    }

    public void setUrlListener(UrlListener urlListener) {
        if (isEnabled())
            this.urlListener = urlListener;
    }

    public void clearUrlListener() {
        this.urlListener = null;
    }

    final void notifyUrlListener(String messageId, String mobileNumber, String branchUrl) {
        if (urlListener != null) {
            urlListener.onUrlStored(messageId, mobileNumber, branchUrl);
        }
    }


    private BalanceListener balanceListener;

    public interface BalanceListener {
        void onBalanceChanged(String balance);
    }

    public void setBalanceListener(BalanceListener balanceListener) {
        if (isEnabled())
            this.balanceListener = balanceListener;
    }

    public interface ResultListener {
        void onResult(final boolean success);
    }

    private RewardListener rewardListener;

    public void setRewardListener(RewardListener rewardListener) {
        if (isEnabled())
            this.rewardListener = rewardListener;
    }

    public void clearRewardListener() {
        this.rewardListener = null;
    }

    /**
     * Reports the per-number redeemed total as text; nothing happens without a balance listener.
     */
    public void updateCredits() {
        if (isEnabled() && balanceListener != null) {
            int redeemedCredit = getRedeemedCredits();
            balanceListener.onBalanceChanged(String.valueOf(redeemedCredit));
        }
    }

    public void notifyRewardListener() {
        if (isEnabled() && rewardListener != null) {
            rewardListener.onReward(NotificationModel.RewardType.BRANCH_IO);
        }
    }

    public void showRewardDialog(int dataEarned) {
        if (isEnabled()) {
            if (dataEarned > 0) {
                String extraMessage = String.format(AppUtils.getString(Messages.StringKeys.earn_reward_on_share_completion_message),
                        dataEarned);

                String title = AppUtils.getString(Messages.StringKeys.dialog_fisrt_time_register_bonus_message_title);
                // In the background, the dialog goes through DialogUtils with the home URL. In the
                // foreground, it is built for the current activity and shown on that activity's UI
                // thread, so currentActivity must be non-null there.
                if (!AppUtils.isAppInForeground(this.context, AppUtils.getForegroundPackage(this.context))) {
                    DialogUtils.showDialog(this.context, BrandConfig.getHomeUrl(), title, extraMessage, "com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet", true);
                } else {
                    DialogBuilder alertDialog = BaseFreewayApplication.getInstance()
                            .createAlertDialog(BaseFreewayApplication.currentActivity);
                    BaseFreewayApplication.currentActivity.runOnUiThread(new ShowDialogRunnable(this, alertDialog, title, extraMessage));

                }
            }
        }
    }

    /**
     * Bound to the main looper, so posted work runs on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Brand check behind most public methods.
     */
    private boolean isEnabled() {
        return BrandConfig.isDefaultBrand();
    }
}
