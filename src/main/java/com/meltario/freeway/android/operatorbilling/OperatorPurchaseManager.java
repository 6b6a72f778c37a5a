/*
 * Drives subscription purchases through the server API: it sends purchase or OTP purchase requests
 * through RequestExecutor, keeps purchase ids awaiting confirmation in a JSON map that is saved to
 * preferences, and later sends those ids for verification. handleVerifyResponse matches the
 * server's valid, paused and invalid lists back to the pending entries, updates the matching
 * Subscription.Purchase held by PurchaseManager, removes settled ids, notifies the
 * PurchaseListener and fires analytics, then refreshes the catalog or the offers. A single-thread
 * scheduler re-runs work after a delay when a verify call throws, unless disableTimer was called.
 * shouldDismissDialog counts repeated checks on the purchase held in pendingCampaignId and reports
 * when to give up.
 */
package com.meltario.freeway.android.operatorbilling;

import android.text.TextUtils;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.analytics.AnalyticsTarget;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.model.NotificationModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a ServiceLocator.Service; the constructor does nothing, so initialize must run
 * before any other method, because preferences, campaignStore, scheduler and pendingIds stay null
 * until then.
 */
public class OperatorPurchaseManager implements ServiceLocator.Service {

    /**
     * Tag passed to every Logger.debug call in this class.
     */
    static final String LOG_TAG = LogTag.create(LogTag.Module.SPON_LIB, "OperatorBillingHelper");


    //region Variables & Models
    /**
     * listener callback to notify listener which implements it.
     */
    PurchaseListener listener;

    /**
     * stores subscriptionIds to be send to server
     */

    JSONObject pendingIds;

    /**
     * campaign store which needs to hold the details of inapp/campaign
     */
    private PurchaseManager campaignStore;


    /**
     * scheduler executor used for scheduling a future task like retrying
     */
    private ScheduledThreadPoolExecutor scheduler;


    /**
     * Field names read from each pending entry in pendingIds: keyId holds the campaign id that
     * hasPendingCampaign and findPendingByCampaignId match against, while the others feed the
     * analytics built from a pending entry.
     */
    private final String keyId = "id";  // a Campaign.id
    private final String keyAppStoreProductId = "appStoreProductId";
    private final String keyPurchaseId = "purchaseId";
    private final String keyPrice = "price";
    private final String keyType = "type";

    /**
     * scheduled future task for retrying request
     */
    private ScheduledFuture timeoutTask;


    /**
     * delay in seconds of task timeout
     */
    private int retryDelaySeconds = 5;

    /**
     * retries after which the pending purchase dialog is dismissed.
     */
    private int maxRetries = 4;

    /**
     * whether uploader is uploading the data
     */
    private boolean uploading = false;

    /**
     * whether scheduling of retries is disabled
     */
    private boolean timerStopped = false;

    /**
     * Number of shouldDismissDialog calls made while pendingCampaignId is set. It is reset to 0 on
     * dismissal, when nothing is pending, and in reset().
     */
    private int retryCount = 0;

    /**
     * Resolved in initialize; supplies the cached pending ids, the auth token put into every
     * request body, and the country, operator and test-user values added to analytics.
     */
    private AppPreferences preferences;

    /**
     * campaign id of the purchase waiting for confirmation
     */
    int pendingCampaignId = 0;


    //endregion

    //region Initialization
    public OperatorPurchaseManager() {

    }

    /**
     * Order matters: preferences must be resolved before loadPendingIds reads the cached ids, and
     * the scheduler must exist before any scheduleRetry call.
     */
    @Override
    public void initialize() {


        this.campaignStore = ServiceLocator.get(PurchaseManager.class);

        this.preferences = ServiceLocator.get(AppPreferences.class);

        // set up the execution service with limited thread
        scheduler = new ScheduledThreadPoolExecutor(1);

        // load cached ids into memory
        loadPendingIds();
    }

    /**
     * load cached ids from shared preference, this method is private
     * as initialize method should be the only place you should call
     * this from.
     */
    private void loadPendingIds() {
        // Reads the JSON text written by savePendingIds, removePendingId or addPendingId, a map
        // from purchase id strings to entry objects.
        String json = preferences.getString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, true);
        try {
            // An empty or missing cache starts an empty map instead of leaving pendingIds null,
            // since other methods call length() and keys() on it without a null check.
            if (!TextUtils.isEmpty(json)) {
                pendingIds = new JSONObject(json);
            } else {
                pendingIds = new JSONObject();
            }
        } catch (JSONException e) {
            // A cache that does not parse is dropped: its ids are lost and the map starts empty,
            // while the bad text stays in preferences until the next save overwrites it.
            e.printStackTrace();
            pendingIds = new JSONObject();
        }

        Logger.debug(LOG_TAG, "Pending ids from cache => " + pendingIds);
    }

    /**
     * reset ids
     */
    public void reset() {
        // Replaces the map instead of clearing it and writes the empty map straight to
        // preferences, so a later launch also starts with no pending ids.
        pendingIds = new JSONObject();
        savePendingIds();
        // Re-enables scheduling in scheduleRetry after disableTimer, and clears the dismissal
        // tracking that shouldDismissDialog uses.
        timerStopped = false;
        pendingCampaignId =0;
        retryCount =0;
    }

    /**
     * upload pending unconsumed id that cannot be upload in previous session
     */
    public void uploadPendingIfAuthorized() {
        // Does nothing while an upload is marked in progress or nothing is pending; the uploading
        // flag is set by uploadPendingIds.
        if (!uploading && pendingIds.length() > 0) {
            String token = preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN,true);
            // Without a stored auth token no verify request is sent, because every request body
            // carries this token; the ids stay cached for a later call.
            if(!TextUtils.isEmpty(token)) {
                uploadPendingIds();
            }
        }
    }

    /**
     * method should be called once a payment is confirmed by the client
     * so the uploader can stop timer as any pending purchase will resolve to
     * Confirmation/failure case
     */
    public void disableTimer() {
        // Only blocks future scheduling in scheduleRetry; a retry already queued in timeoutTask is
        // not cancelled here.
        timerStopped = true;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /**
     * After this, purchase outcomes still update the store and send analytics but reach no
     * listener, since each callback site checks for null.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * variant of purchase call that sends an OTP with the request.
     */
    public void purchaseWithOtp(Subscription.Purchase purchase, Subscription.SubscriptionPlan plan, String otp) {
        // An OTP is required here, but buildOtpRequest adds it to the request only when
        // BrandConfig.isVietnamDataBrand() is true.
        if (purchase == null || plan == null || TextUtils.isEmpty(otp)) {
            // An empty OTP is treated like a missing argument: nothing is sent, and no listener
            // callback or analytics event fires.
            Logger.debug(LOG_TAG, "campaigns or inAppProductDetail or otp null");
            return;
        }

        // call executor to start purchase withotp
        startPurchase(purchase, plan, otp);
    }


    /**
     * variant of purchase call without an OTP.
     */
    public void purchase(Subscription.Purchase purchase, Subscription.SubscriptionPlan plan) {
        // Missing arguments end the call without notifying the listener; otherwise startPurchase
        // gets a null OTP, which JSONObject.put leaves out of the body even when
        // BrandConfig.isVietnamDataBrand() is true.
        if (purchase == null || plan == null) {
            Logger.debug(LOG_TAG, "campaigns or inAppProductDetail null");
            return;
        }
        // call executor to start purchase
        startPurchase(purchase, plan, null);
    }

    /**
     * Public entry with no null checks of its own: purchase and plan must be non-null, since
     * plan.productId is read before the try and purchase is used both in the request and in the
     * failure path.
     */
    public void startPurchase(Subscription.Purchase purchase,
                              final Subscription.SubscriptionPlan plan, final String otp) {
        final String serviceId;

        serviceId = plan.productId;
        try {
            // Both the OTP and non-OTP paths go through RequestExecutor.executeOtp; the reply goes
            // to an OfferValidationCallback built with this manager, the purchase, the plan and
            // the current activity with its dialog builder, both null when no activity is current.
            RequestExecutor.executeOtp(new OfferValidationCallback(this, null, BaseFreewayApplication.currentActivity != null ? BaseFreewayApplication.currentActivity.dialogBuilder : null, BaseFreewayApplication.currentActivity, false, purchase, plan),
                    buildOtpRequest(purchase, serviceId, otp),
                    new RequestExecutor.ApiResponseHandler(preferences, false, false),
                    true);
        } catch (final Exception e) {
            // Synchronous failure path: the listener gets status -1 with the exception message,
            // and a request event is sent with statusCode -1, the message as failureReason, and
            // the plan's price, type and product id.
            String msg = "";
            if(e!=null) msg = e.getMessage();

            if (listener != null)
                listener.onFailed(purchase.getCampaignId(), -1, msg);

            Map<String, Object> info = new HashMap<>();
            info.put(AnalyticsEvent.Param.statusCode.toString(), -1);
            info.put(AnalyticsEvent.Param.failureReason.toString(), e != null ? e.getMessage() : "Api Exception");
            // send purchase event
            sendPurchaseEvent(purchase.getCampaignId(),info,true,plan);
            e.printStackTrace();
        }

    }

    /**
     * it will set ids in persistent memory to be pick at the time of
     * bring back the app from scratch(after force close)
     */
    private void savePendingIds() {
        // save the ids into shared preference
        synchronized (pendingIds) {
            // Writes the whole map as one JSON string, so each save replaces the cached copy; the
            // read-back below only feeds the log.
            preferences.putString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, pendingIds.toString(), true);
        }
        Logger.debug(LOG_TAG, "Saved pending ids => " + preferences.getString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, true));
    }

    /**
     * Removes the entry and saves under the same lock, so the cached copy matches the map after
     * each removal; removing an absent id changes nothing but still rewrites the cache.
     */
    private void removePendingId(String id) {
        // save the ids into shared preference
        synchronized (pendingIds) {
            pendingIds.remove(id);
            preferences.putString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, pendingIds.toString(), true);
            Logger.debug(LOG_TAG, "Saved pending ids after remove => " + preferences.getString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, true));
        }
    }

    /**
     * Adding under an existing purchase id replaces that entry. The entry is saved at once, so the
     * id outlives a process restart and is read back by loadPendingIds; if put throws
     * JSONException the save is skipped.
     */
    void addPendingId(String id, JSONObject jsonObject) {
        // save the ids into shared preference
        synchronized (pendingIds) {
            try {
                pendingIds.put(id, jsonObject);
                preferences.putString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, pendingIds.toString(), true);
                Logger.debug(LOG_TAG, "Saved pending ids after add => " + preferences.getString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the id is absent or its value is not a JSON object.
     */
    private JSONObject getPendingById(String id) {
        synchronized (pendingIds) {
            return pendingIds.optJSONObject(id);
        }
    }

    /**
     * Linear scan comparing each entry's keyId field; entries that are not objects, or that lack
     * an id so optInt gives 0, never match a positive campaign id.
     */
    public boolean hasPendingCampaign(int campaignId){
        synchronized (pendingIds) {
            boolean found = false;
            Iterator<String> keys = pendingIds.keys();
                while (keys.hasNext()){
                    JSONObject purchase = pendingIds.optJSONObject(keys.next());
                    if(purchase!=null && campaignId == purchase.optInt(keyId)){
                        found = true;
                        break;
                    }
                }
                return found;
        }
    }

    /**
     * Same scan as hasPendingCampaign but returns the first matching entry; if two pending
     * purchases share a campaign id, the analytics methods see only the one the iteration reaches
     * first.
     */
    private JSONObject findPendingByCampaignId(int campaignId) {
        synchronized (pendingIds) {
            Iterator<String> keys = pendingIds.keys();
            while (keys.hasNext()){
                JSONObject purchase = pendingIds.optJSONObject(keys.next());
                if(purchase!=null && campaignId == purchase.optInt(keyId)){
                    return purchase;
                }
            }
            return null;
        }
    }

    /*
      Request would to made for all ids present in pendingIds object.
      The JSONArray of such ids needs to be send to server,
      JSONArray [109876,109875,109874]
     */
    final void uploadPendingIds() {
        synchronized (pendingIds) {
            if (pendingIds.length() > 0) {
                // Marks an upload in progress before the request, which makes
                // uploadPendingIfAuthorized skip further calls; nothing in this method clears it.
                uploading = true;
                JSONArray idsToUpload = new JSONArray();
                Iterator<String> keys = pendingIds.keys();
                while (keys.hasNext())
                    idsToUpload.put(Integer.valueOf(keys.next()));
                Logger.debug(LOG_TAG, "idsToUpload :: " + idsToUpload);

                if (idsToUpload.length() > 0)
                    verifySubscriptions(idsToUpload);
            }
        }
    }


    /**
     * verify the campaigns
     */
    public void verifySubscriptions(final JSONArray idsToVerify) {
        // Returns before any request, so no retry is scheduled for an empty list.
        if(idsToVerify.length()==0) return;

        Logger.debug(LOG_TAG, "verify subscription.");

        try {
            // The reply goes to a JsonResponseCallback holding this manager and the same array of
            // ids sent; the dialog builder and activity are null when no activity is current.
            RequestExecutor.executeVerify(new JsonResponseCallback(this, null, BaseFreewayApplication.currentActivity != null ? BaseFreewayApplication.currentActivity.dialogBuilder : null, BaseFreewayApplication.currentActivity, true, idsToVerify),
                    buildVerifyRequest(idsToVerify),
                    new RequestExecutor.ApiResponseHandler(preferences, false, false),
                    true);

        } catch (final Exception e) {
            // Only a synchronous exception while building or submitting the request schedules a
            // retry here; the next attempt starts retryDelaySeconds later unless disableTimer was
            // called.
            scheduleRetry();
            e.printStackTrace();
        }

    }


    /**
     * Matches each server result to a sent id by purchaseId, then to the pending entry stored
     * under that id. Results whose purchaseId was not sent, or has no pending entry, change
     * nothing, except that a matched paused id is still removed. A null reply or empty id list
     * returns before any change.
     */
    void handleVerifyResponse(JSONObject validateResponse, JSONArray idsToVerify) {
        if (validateResponse == null) return;
        if(idsToVerify.length()==0) return;

        // Set when a valid or paused result updates a stored purchase; leads to one
        // campaignStore.updateOffers call at the end.
        boolean cancelPurchaseDialog = false;
        // Set when a valid result has no stored purchase or an invalid result matches a pending
        // entry; leads to one refreshCatalog call at the end however many results set it.
        boolean callCatalog = false;

        JSONObject responseJsonObject;

        JSONArray validOfferArray;
        JSONArray inValidOfferArray;
        JSONArray pendingPaymentArray;
        JSONArray pausedOfferArray;

        int idsCount = idsToVerify.length();

        // valid
        validOfferArray = validateResponse.optJSONArray("valid");
        if(validOfferArray!=null && validOfferArray.length()>0){
            Logger.debug(LOG_TAG, " inside valid array : "+validOfferArray);

            int length = validOfferArray.length();
            for (int i = 0; i < length; i++) {
                responseJsonObject = validOfferArray.optJSONObject(i);
                if(responseJsonObject==null) continue;

                // A result without purchaseId yields 0, which only matches a sent id of 0.
                int purchaseId = responseJsonObject.optInt("purchaseId");

                // Finds the sent id; both breaks below stop the loop at the first match, so an id
                // listed twice in idsToVerify is handled once.
                for(int j =0;j<idsCount;j++){
                    if(idsToVerify.optInt(j) == purchaseId){
                        JSONObject pendingPurchase = getPendingById(String.valueOf(idsToVerify.optInt(j)));
                        if (pendingPurchase != null) {
                            int campaignId = pendingPurchase.optInt(keyId);
                            String product = pendingPurchase.optString(keyAppStoreProductId);

                            // Looks up the catalog purchase by the campaign id stored in the
                            // pending entry, not by anything in the server result.
                            Subscription.Purchase campaign = campaignStore.getPurchase(campaignId);
                            Logger.debug(LOG_TAG, "Matched purchased id => " + getPendingById(String.valueOf(purchaseId)));
                            // Removed before the analytics and listener calls; the success event
                            // reads the stored purchase and its plan, not the pending entry, so it
                            // is unaffected.
                            removePendingId(String.valueOf(purchaseId)); // no longer need to verify

                            // if it match dismissal id then discard it from the list
                            if (pendingCampaignId == campaignId)
                                pendingCampaignId = 0;

                            // found campaign with response campaignId, send success feedback,
                            // else refresh the catalogue
                            if (campaign != null) {

                                // Example: sent id 109876 with pending entry {id: 42,
                                // appStoreProductId: p} and valid result {purchaseId: 109876,
                                // purchasedOn, expiringOn} marks purchase 42 active and verified
                                // with purchase id 109876, those dates and product p, then fires
                                // the success event and onPurchased(42).
                                campaign.setActive(true);
                                campaign.setVerified(true);
                                campaign.setPurchaseId(purchaseId);
                                campaign.setPurchasedOn(responseJsonObject.optString("purchasedOn"));
                                campaign.setExpiringOn(responseJsonObject.optString("expiringOn"));
                                campaign.setAppStoreProductId(product);
                                cancelPurchaseDialog = true;

                                sendPurchaseSuccessEvent(campaign);
                                if (listener != null)
                                    listener.onPurchased(campaignId);
                            } else {
                                // if campaign not found in catalog file so need to call catalog
                                Logger.debug(LOG_TAG, "Calling catalog because puchased id found in valid array but no campaign available in catalog.");
                                callCatalog = true;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
        }

        // pending
        pendingPaymentArray = validateResponse.optJSONArray("pending");
        if(pendingPaymentArray!=null && pendingPaymentArray.length()>0){
            Logger.debug(LOG_TAG, " inside pending array : "+pendingPaymentArray);

        }

        // paused
        pausedOfferArray = validateResponse.optJSONArray("paused");
        if(pausedOfferArray!=null && pausedOfferArray.length()>0){
            Logger.debug(LOG_TAG, " inside paused array : "+pausedOfferArray);

            int length = pausedOfferArray.length();
            for (int i = 0; i < length; i++) {
                responseJsonObject = pausedOfferArray.optJSONObject(i);
                if(responseJsonObject==null) continue;

                int purchaseId = responseJsonObject.optInt("purchaseId");
                for(int j =0;j<idsCount;j++){
                    if(idsToVerify.optInt(j) == purchaseId){
                        JSONObject pendingPurchase = getPendingById(String.valueOf(idsToVerify.optInt(j)));

                        if (pendingPurchase != null) {
                            int campaignId = pendingPurchase.optInt(keyId);
                            String product = pendingPurchase.optString(keyAppStoreProductId);

                            Subscription.Purchase campaign = campaignStore.getPurchase(campaignId);
                            // if it match dismissal id then discard it from the list
                            if (pendingCampaignId == campaignId)
                                pendingCampaignId = 0;

                            // Differs from the valid case: the purchase is also marked paused,
                            // expiringOn is not set, and a status event with PAUSE and the server
                            // message is sent instead of the success event.
                            if (campaign != null) {
                                campaign.setPaused(true);
                                campaign.setActive(true);
                                campaign.setVerified(true);
                                campaign.setPurchaseId(purchaseId);
                                campaign.setPurchasedOn(responseJsonObject.optString("purchasedOn"));
                                campaign.setAppStoreProductId(product);

                                String messageText = responseJsonObject.optString("message");

                                cancelPurchaseDialog = true;
                                if (listener != null)
                                    listener.onPurchased(campaignId);
                                sendPurchaseStatusEvent(campaignId,messageText, NotificationModel.Status.PAUSE);
                            }
                        }
                        // the status event above still reads the pending entry
                        removePendingId(String.valueOf(purchaseId));
                        break;

                    }
                }
            }
        }

        // invalid
        inValidOfferArray = validateResponse.optJSONArray("invalid");
        if(inValidOfferArray!=null && inValidOfferArray.length()>0){
            Logger.debug(LOG_TAG, " inside invalid array : "+inValidOfferArray);

            int length = inValidOfferArray.length();


            for (int i = 0; i < length; i++) {
                responseJsonObject = inValidOfferArray.optJSONObject(i);
                if(responseJsonObject==null) continue;

                int purchaseId = responseJsonObject.optInt("purchaseId");
                String messageText = responseJsonObject.optString("message");
                // An empty message is not added as reason, and a code of 0 or less, including a
                // missing one, is not added as code.
                int code = responseJsonObject.optInt("code");
                for(int j =0;j<idsCount;j++){
                    if(idsToVerify.optInt(j) == purchaseId){
                        JSONObject pendingPurchase = getPendingById(String.valueOf(idsToVerify.optInt(j)));

                        if (pendingPurchase != null) {
                            int campaignId = pendingPurchase.optInt(keyId);

                            // if it match dismissal id then discard it from the list
                            if (pendingCampaignId == campaignId)
                                pendingCampaignId = 0;

                            // sending fail event
                            Map<String, Object> info = new HashMap<>();
                            if(!TextUtils.isEmpty(messageText))
                                info.put(AnalyticsEvent.Param.reason.toString(), messageText);
                            if(code>0)
                                info.put(AnalyticsEvent.Param.code.toString(), code);
                            // Sent before removePendingId so sendPurchaseFailEvent can still find
                            // the pending entry and add its price, type, product and purchase ids.
                            sendPurchaseFailEvent(campaignId, info);

                            removePendingId(String.valueOf(purchaseId)); // no longer need to verify
                            // now notify to consumer
                            callCatalog = true; // need to call catalog
                            // The listener gets status -1 and the server message, which is an
                            // empty string when the result has none.
                            if (listener != null)
                                listener.onFailed(campaignId, -1, messageText);
                        }
                        break;
                    }
                }
            }

        }


        // Catalog refresh and offer update run only after all three lists are processed, at most
        // once each per reply.
        if (callCatalog) {
            Logger.debug(LOG_TAG, "calling catalog.");

            campaignStore.refreshCatalog();
        }

        if (cancelPurchaseDialog) {
            // call refresh
            campaignStore.updateOffers();
        }
    }


    /**
     * Catalog purchase path through RequestExecutor.executePurchase; it sends no OTP, and a
     * synchronous failure only sends analytics, with no listener call.
     */
    public void purchaseFromCatalog(Subscription.Purchase purchase,Subscription.SubscriptionPlan plan) {
        // show dialog

        DialogBuilder dialogBuilder = BaseFreewayApplication.getInstance().createAlertDialog(BaseFreewayApplication.currentActivity);

        if(purchase==null || plan ==null){
            Logger.debug(LOG_TAG,"campaign or inAppProductDetail is null");
            return;
        }
        // Make a purchase request for the campaign.
        String serviceId = plan.productId;

        try {
            // The reply goes to a StatusReportCallback with this manager, the dialog built above,
            // the current activity, the purchase and the plan.
            RequestExecutor.executePurchase(new StatusReportCallback(this, null,dialogBuilder, BaseFreewayApplication.currentActivity, false, purchase, plan),
                    buildPurchaseRequest(purchase, serviceId),
                    new RequestExecutor.ApiResponseHandler(preferences, false, false),
                    true);
        } catch (final Exception e) {
            e.printStackTrace();
            Map<String, Object> info = new HashMap<>();
            info.put(AnalyticsEvent.Param.statusCode.toString(), -1);
            info.put(AnalyticsEvent.Param.failureReason.toString(), e != null ? e.getMessage() : "");
            // Failure analytics go through sendMyDataPurchaseEvent, which sends PURCHASE_REQUEST
            // whatever the brand, carrying statusCode -1 and the exception message.
            sendMyDataPurchaseEvent(purchase.getCampaignId(),info,plan);
        }
    }

    /**
     * Body for executePurchase: serviceId is the plan's productId, id the campaign id, token the
     * stored auth token; a null value leaves its key out, and on JSONException the partly filled
     * object is returned.
     */
    private JSONObject buildPurchaseRequest(Subscription.Purchase purchase, String serviceId) {
        JSONObject request = new JSONObject();
        try {
            request.put("serviceId", serviceId);
            request.put("id", purchase.getCampaignId());
            request.put("token", preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }


    /**
     * this method takes care of rescheduling the retry so
     * uploader can run after retryDelaySeconds.
     */
    final void scheduleRetry() {
        // cancel this task if already in cue
        cancelTimer();

        // schedule a task
        if (!timerStopped)
            timeoutTask = scheduler.schedule(new DelayedInvoker(this), retryDelaySeconds, TimeUnit.SECONDS);
    }

    /**
     * method will cancel the timeout scheduler task if possible.
     */
    final void cancelTimer() {
        Logger.debug(LOG_TAG, "timer cancel.");
        // cancel(true) may interrupt a retry already running; timeoutTask is cleared only when
        // cancel succeeds, so a finished task's reference stays until scheduleRetry overwrites it.
        if (timeoutTask != null && timeoutTask.cancel(true))
            timeoutTask = null;
    }

    /**
     * This method is called from callback where we got response of API for base on it's action analytics event will be fired using this method.
     */
    final void sendPurchaseEvent(int campaignId,Map<String,Object> extraProperties,boolean isSubscription, Subscription.SubscriptionPlan subscriptionPlan){

        // The caller's map is filled in place, so the entries added here are visible to the caller
        // afterwards; a null map is replaced by a new one.
        Map<String, Object> info = extraProperties;
        if(info==null) info = new HashMap<>();

        // Stays 0.0 when the price does not parse: "1.99" gives 1.99, while "abc" prints a
        // NumberFormatException and sends 0.0.
        double priceD = 0.0d;

        info.put(AnalyticsEvent.Param.campaignId.toString(), String.valueOf(campaignId));

        // Subscription path takes price, recurring type and product id from the plan; otherwise
        // they come from the first pending entry with this campaign id, and none of them is added
        // when no entry exists.
        if(isSubscription && subscriptionPlan!=null){
            try {
                priceD = Double.parseDouble(subscriptionPlan.price);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            info.put(AnalyticsEvent.Param.price.toString(), priceD);
            info.put(AnalyticsEvent.Param.type.toString(), subscriptionPlan.recurring ? NotificationModel.RecurrenceType.RECURRING.name() : NotificationModel.RecurrenceType.ONE_TIME.name());// send only for Subscription
            info.put(AnalyticsEvent.Param.productid.toString(),subscriptionPlan.productId);
        }
        else{
            JSONObject purchase = findPendingByCampaignId(campaignId);
            if(purchase!=null){
                try {
                    priceD = Double.parseDouble(purchase.optString(keyPrice));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                info.put(AnalyticsEvent.Param.price.toString(), priceD);
                info.put(AnalyticsEvent.Param.type.toString(), purchase.optString(keyType));
                info.put(AnalyticsEvent.Param.productid.toString(),purchase.optString(keyAppStoreProductId));
                info.put(AnalyticsEvent.Param.purchasedId.toString(),purchase.optString(keyPurchaseId));
            }

        }

        // Context fields added to every event this method sends, read from preferences on each
        // call.
        info.put(AnalyticsEvent.Param.country.toString(), preferences.getString(AppPreferences.PreferenceKey.COUNTRY_NAME, true));
        info.put(AnalyticsEvent.Param.operatorId.toString(), String.valueOf(preferences.getInt(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
        info.put(AnalyticsEvent.Param.isTestUser.toString(), preferences.getBoolean(AppPreferences.PreferenceKey.IS_TEST_USER, true));
        AnalyticsEvent analytics = ServiceLocator.get(AnalyticsEvent.class);

        // The payload is the same in both branches; only the event type and the log label change
        // with the brand.
        if(BrandConfig.isVietnamDataBrand()){
            Logger.debug(LOG_TAG,"sendPurchaseOTPVerification => "+info);
            analytics.send(AnalyticsEvent.EventType.PURCHASE_OTP_VERIFICATION, info, AnalyticsTarget.Scope.All);
        }
        else {
            Logger.debug(LOG_TAG,"sendOperatorPurchaseRequestEvent=> "+info);
            analytics.send(AnalyticsEvent.EventType.PURCHASE_REQUEST, info, AnalyticsTarget.Scope.All);
        }

    }

    /**
     * Same payload as the subscription path of sendPurchaseEvent, but it never reads pending
     * entries and always sends PURCHASE_REQUEST; without a plan only the campaign id and the
     * preference fields are sent.
     */
    void sendMyDataPurchaseEvent(int campaignId, Map<String,Object> extraProperties, Subscription.SubscriptionPlan subscriptionPlan){

        Map<String, Object> info = extraProperties;
        if(info==null) info = new HashMap<>();

        info.put(AnalyticsEvent.Param.campaignId.toString(), String.valueOf(campaignId));

        if(subscriptionPlan!=null){
            double priceD = 0.0d;
            try {
                priceD = Double.parseDouble(subscriptionPlan.price);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            info.put(AnalyticsEvent.Param.price.toString(), priceD);
            info.put(AnalyticsEvent.Param.type.toString(), subscriptionPlan.recurring ? NotificationModel.RecurrenceType.RECURRING.name() : NotificationModel.RecurrenceType.ONE_TIME.name()); // send only for Subscription
            info.put(AnalyticsEvent.Param.productid.toString(),subscriptionPlan.productId); // product Id
        }
        info.put(AnalyticsEvent.Param.country.toString(), preferences.getString(AppPreferences.PreferenceKey.COUNTRY_NAME, true));
        info.put(AnalyticsEvent.Param.operatorId.toString(), String.valueOf(preferences.getInt(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
        info.put(AnalyticsEvent.Param.isTestUser.toString(), preferences.getBoolean(AppPreferences.PreferenceKey.IS_TEST_USER, true));

        Logger.debug(LOG_TAG,"sendMyDataOperatorPurchaseRequestEvent => "+info);
        AnalyticsEvent analytics = ServiceLocator.get(AnalyticsEvent.class);
        analytics.send(AnalyticsEvent.EventType.PURCHASE_REQUEST, info, AnalyticsTarget.Scope.All);

    }

    /**
     * Builds the event from the stored purchase and its plan instead of a pending entry, so it
     * still works after handleVerifyResponse has removed the id.
     */
    private void sendPurchaseSuccessEvent(Subscription.Purchase purchase){
        if(purchase!=null){
            Map<String, Object> info = new HashMap<>();
            info.put(AnalyticsEvent.Param.campaignId.toString(), String.valueOf(purchase.getCampaignId()));

            Subscription.SubscriptionPlan plan = purchase.getPlan();
            if(plan!=null){
                // This parse has no NumberFormatException handler: a price that is not a number
                // throws out of this method and out of handleVerifyResponse.
                info.put(AnalyticsEvent.Param.price.toString(), Double.parseDouble(plan.price));
                info.put(AnalyticsEvent.Param.type.toString(), plan.recurring ? NotificationModel.RecurrenceType.RECURRING.name() : NotificationModel.RecurrenceType.ONE_TIME.name()); // send only for Subscription
                info.put(AnalyticsEvent.Param.productid.toString(), plan.productId);
                info.put(AnalyticsEvent.Param.purchasedId.toString(), String.valueOf(purchase.getPurchaseId()));
            }
            info.put(AnalyticsEvent.Param.country.toString(), preferences.getString(AppPreferences.PreferenceKey.COUNTRY_NAME, true));
            info.put(AnalyticsEvent.Param.operatorId.toString(), String.valueOf(preferences.getInt(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
            info.put(AnalyticsEvent.Param.isTestUser.toString(), preferences.getBoolean(AppPreferences.PreferenceKey.IS_TEST_USER, true));

            Logger.debug(LOG_TAG,"sendOperatorPurchaseSuccessEvent => "+info);

            AnalyticsEvent analytics = ServiceLocator.get(AnalyticsEvent.class);
            analytics.send(AnalyticsEvent.EventType.PURCHASE_NEW_2, info, AnalyticsTarget.Scope.All);
        }
    }

    /**
     * Reads the pending entry for price, type, product and purchase id, so it must run before that
     * entry is removed; without an entry only campaign id, country and operator are sent, and no
     * test-user flag is added.
     */
    private void sendPurchaseFailEvent(int campaignId,Map<String,Object> extraProperties){

        Map<String, Object> info = extraProperties;
        if(info==null) info = new HashMap<>();

        info.put(AnalyticsEvent.Param.campaignId.toString(), String.valueOf(campaignId));

        JSONObject purchase = findPendingByCampaignId(campaignId);
        if(purchase!=null){
            double priceD = 0.0d;
            try {
                priceD = Double.parseDouble(purchase.optString(keyPrice));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            info.put(AnalyticsEvent.Param.price.toString(), priceD);
            info.put(AnalyticsEvent.Param.type.toString(), purchase.optString(keyType)); // send only for Subscription
            info.put(AnalyticsEvent.Param.productid.toString(),purchase.optString(keyAppStoreProductId)); // product Id
            info.put(AnalyticsEvent.Param.purchasedId.toString(),purchase.optString(keyPurchaseId));
        }
        info.put(AnalyticsEvent.Param.country.toString(), preferences.getString(AppPreferences.PreferenceKey.COUNTRY_NAME, true));
        info.put(AnalyticsEvent.Param.operatorId.toString(), String.valueOf(preferences.getInt(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
        Logger.debug(LOG_TAG,"sendOperatorPurchaseFailEvent => "+info);
        AnalyticsEvent analytics = ServiceLocator.get(AnalyticsEvent.class);
        analytics.send(AnalyticsEvent.EventType.PURCHASE_FAIL, info, AnalyticsTarget.Scope.All);

    }

    /**
     * Sends nothing when no pending entry has this campaign id; a null status and an empty reason
     * are left out of the payload.
     */
    void sendPurchaseStatusEvent(int campaignId,String reason,NotificationModel.Status status) {
        JSONObject purchase = findPendingByCampaignId(campaignId);
        if (purchase != null) {
            Map<String, Object> info = new HashMap<>();
            AnalyticsEvent analytics = ServiceLocator.get(AnalyticsEvent.class);
            info.put(AnalyticsEvent.Param.campaignId.toString(), String.valueOf(campaignId));
            info.put(AnalyticsEvent.Param.productid.toString(),purchase.optString(keyAppStoreProductId)); // product Id
            info.put(AnalyticsEvent.Param.type.toString(), purchase.optString(keyType));

            if(status!=null)
                info.put(AnalyticsEvent.Param.status.toString(), status.name() );
            if(!TextUtils.isEmpty(reason))
                info.put(AnalyticsEvent.Param.reason.toString(),reason);

            Logger.debug(LOG_TAG,"sendOperatorPurchaseStatusEvent => "+info);
            analytics.send(AnalyticsEvent.EventType.PURCHASE_STATUS, info, AnalyticsTarget.Scope.All);

        }
    }


    /**
     * Body for executeVerify: the given array under subscriptionIds plus the stored auth token.
     */
    private JSONObject buildVerifyRequest(JSONArray subscriptionIds) {

        JSONObject request = new JSONObject();
        try {
            request.put("subscriptionIds", subscriptionIds);
            request.put("token", preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }


    private JSONObject buildOtpRequest(Subscription.Purchase purchase, String serviceId, String otp) {

        JSONObject request = new JSONObject();
        try {

            // The otp key is added only for BrandConfig.isVietnamDataBrand(); otherwise this body
            // has the same fields as buildPurchaseRequest.
            if(BrandConfig.isVietnamDataBrand())
                request.put("otp", otp);

            request.put("serviceId", serviceId);
            request.put("id", purchase.getCampaignId());
            request.put("token", preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }



    /**
     * Callbacks for purchase outcomes; this class calls onPurchased, onFailed and onDismissed, and
     * the listener is set and cleared with setListener and clearListener.
     */
    public interface PurchaseListener {

        void onRefresh();

        void onPurchased(int campaignId);

        /**
         * statusCode is -1 at each call site in this class; reason is an exception message or the
         * server message.
         */
        void onFailed(int campaignId, int statusCode, String reason);

        void onDismissed(int campaignId);

        void onCancelled();

    }


    /**
     * notifies the listener that the pending purchase was dismissed
     * and clears the pending purchase id.
     */
    final void notifyDismissed() {
        // Reports pendingCampaignId, which is 0 when nothing is pending, before clearing it;
        // retryCount is left as it is.
        if (listener != null)
            listener.onDismissed(pendingCampaignId);

        // restore the state
        pendingCampaignId = 0;
    }

    /**
     * Counts calls while a campaign is pending and returns true on the call after maxRetries
     * increments. With maxRetries 4, calls one to four raise retryCount from 0 to 4 and return
     * false; the fifth sees 4, returns true and resets it to 0, so the log reports 5 tries.
     */
    final boolean shouldDismissDialog() {
        boolean shouldDismiss = false;
        if (pendingCampaignId > 0) {
            if (retryCount == maxRetries) {
                // notify this to the user, means dismiss the popup
                Logger.debug(LOG_TAG, "Going to dismiss dialog as we didn't get success after response after trying for " + (retryCount + 1) +"times");
                shouldDismiss = true;
                retryCount = 0;
            } else {
                retryCount++;
                shouldDismiss = false;
            }
        } else {
            // restore retryCount
            retryCount = 0;
            shouldDismiss = false;
        }
        return shouldDismiss;
    }



}
