/*
 * Holds the campaign fields shared by every catalogue entry, parsed leniently from one JSON
 * object. Subscription.Purchase builds on it. Only the completion fields can change after
 * construction, through their setters.
 */
package com.meltario.freeway.android.api.model;

import com.meltario.vpn.core.data.campaign.Reason;

import org.json.JSONObject;

/**
 * A catalogue campaign as the server sends it: its id, the user's claim and completion, and its
 * expiry. Missing times read as null, a missing expiry time as -1.
 */
public class Purchase {

    private final int campaignId;
    private final String claimId;
    private final String claimedOn;
    private String completedOn;
    private boolean completed;
    private final long offerExpiryTime;
    private final Reason expiredReason;

    public Purchase(JSONObject json) {
        campaignId = json.optInt("campaignId");
        claimId = json.optString("claimId", null);
        claimedOn = json.optString("claimedOn", null);
        completedOn = json.optString("completedOn", null);
        completed = json.optBoolean("completed");
        // With -1 as the fallback, an explicit 0 stays distinct from an absent key.
        offerExpiryTime = json.optLong("offerExpiryTime", -1);
        Reason reason = null;
        try {
            // valueOf matches the exact constant name, case included. A name with no matching
            // constant throws and leaves the reason null, so callers must expect getExpiredReason
            // to return null.
            reason = Reason.valueOf(json.optString("expiredReason"));
        } catch (IllegalArgumentException e) {
            // absent or unknown reason
        }
        expiredReason = reason;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getClaimId() {
        return claimId;
    }

    public String getClaimedOn() {
        return claimedOn;
    }

    public String getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(String completedOn) {
        this.completedOn = completedOn;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getOfferExpiryTime() {
        return offerExpiryTime;
    }

    public Reason getExpiredReason() {
        return expiredReason;
    }
}
