/*
 * Single shared instance that sends an offer claim through RequestExecutor.claimOffer, wrapped in
 * an OfferClaimCallback. handleResult later receives that callback along with the reply. The
 * manager keeps the latest listener, a pending flag and the set of failed offer ids, and claiming
 * an offer first drops it from that set. handleResult counts a claim only on a 2xx status with
 * reply data and no error, refreshes the catalogue through PurchaseManager, then tells the
 * listener.
 */
package com.meltario.freeway.android;

import com.common.core.di.ServiceLocator;
import com.core.lib.net.model.Response;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.ui.UiState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Claims sponsored offers for the user, one claim at a time. A claim that went through reloads the
 * catalogue, so the offer shows up as active; one that failed is remembered until it is claimed
 * again.
 */
public class SponsoredOfferManager {

    static final String TAG = LogTag.create(LogTag.Module.SPON_LIB, "SponsoredOfferManager");
    private static final SponsoredOfferManager instance = new SponsoredOfferManager();

    /** Told, with the request code it gave, whether its claim went through. */
    public interface ClaimListener {
        void onClaimResult(int requestCode, boolean claimed);
    }

    /**
     * Starts true, so isClaimPending is false before any claim; claimOffer clears it, and its
     * catch block sets it back when the request could not be sent.
     */
    boolean resultReceived = true;
    private final Set<String> failedOffers = new HashSet<>();
    private ClaimListener listener;

    public static SponsoredOfferManager getInstance() {
        return instance;
    }

    public void claimOffer(UiState activity, String offerId, int requestCode, ClaimListener listener) {
        // Only one listener is kept: a second claim replaces the first one's listener, so both
        // results go to the newer listener.
        this.listener = listener;
        resultReceived = false;
        failedOffers.remove(offerId);
        try {
            // offerId must parse as an int; a non-numeric id such as "12a" throws
            // NumberFormatException and is marked failed without any request. The handler adds the
            // stored auth token but not the user id.
            RequestExecutor.claimOffer(new OfferClaimCallback(this, null, activity.dialogBuilder, activity, false, requestCode, offerId),
                    new JSONObject().put("campaignId", Integer.parseInt(offerId)),
                    new RequestExecutor.ApiResponseHandler(ServiceLocator.get(AppPreferences.class), true, false));
        } catch (JSONException | InterruptedException | NumberFormatException e) {
            Logger.error(e);
            markOfferFailed(offerId);
            resultReceived = true;
        }
    }

    public boolean isClaimPending() {
        return !resultReceived;
    }

    public boolean isOfferFailed(String offerId) {
        return failedOffers.contains(offerId);
    }

    void markOfferFailed(String offerId) {
        failedOffers.add(offerId);
    }

    void handleResult(OfferClaimCallback callback, Response<JSONObject> result, int statusCode, Exception error, int requestCode) {
        // All four conditions must hold; for example, status 200 with an error, or 404 with data,
        // both count as not claimed.
        boolean claimed = error == null && statusCode >= 200 && statusCode < 300 && result != null && result.data != null;
        Logger.debug(TAG, "claim of offer " + callback.offerId + ": status " + statusCode + ", claimed: " + claimed);
        if (claimed) {
            ServiceLocator.get(PurchaseManager.class).refreshCatalog();
        }
        if (listener != null) {
            listener.onClaimResult(requestCode, claimed);
        }
    }
}
