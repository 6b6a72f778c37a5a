/*
 * Parses the server's catalogue JSON into entries that can be bought. Purchase extends the model
 * Purchase, whose constructor reads the campaign, claim and expiry fields before this one reads
 * the offer name, the first plan and the covered apps. Each plan object becomes a SubscriptionPlan
 * and each app object becomes an Offer. Missing keys never throw: strings fall back to null,
 * numbers to 0 and booleans to false. The setters update the purchase state in place after
 * parsing, while the name, plan and app list stay fixed.
 */
package com.meltario.freeway.android.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalogue entries that can be bought: the purchase state of a campaign, its plan and the apps
 * it covers.
 */
public final class Subscription {

    /**
     * Only holds the nested types, so it is never instantiated.
     */
    private Subscription() {
    }

    /**
     * A catalogue offer with its purchase state: its name, its first plan, the apps it covers. The
     * purchase id is the server's id of the user's purchase, 0 until one is made.
     */
    public static class Purchase extends com.meltario.freeway.android.api.model.Purchase {

        /**
         * Not final, unlike the name and plan, so setPurchaseId can record a purchase on an entry
         * that was parsed before it was bought.
         */
        private int purchaseId;
        private final String offerName;
        private final SubscriptionPlan plan;
        /**
         * Filled once by the constructor and returned as is by getOffers, so every caller gets
         * this same list.
         */
        private final List<Offer> offers = new ArrayList<>();
        private boolean active;
        private boolean verified;
        private boolean paused;
        private String purchasedOn;
        private String expiringOn;
        private String appStoreProductId;

        public Purchase(JSONObject json) {
            super(json);
            // An absent key reads as 0, so hasPurchaseId is false for an entry the server sent
            // without a purchase.
            purchaseId = json.optInt("purchaseId");
            offerName = json.optString("name", null);
            JSONArray plans = json.optJSONArray("plans");
            // Only the first element of plans is kept. With an empty plans array or no plans key,
            // plan stays null and getProductId also returns null.
            JSONObject planJson = plans != null ? plans.optJSONObject(0) : null;
            plan = planJson != null ? new SubscriptionPlan(planJson) : null;
            JSONArray offersJson = json.optJSONArray("offers");
            // The null check sits in the loop condition, so a missing offers array leaves the list
            // empty. Elements that are not objects are skipped below.
            for (int i = 0; offersJson != null && i < offersJson.length(); i++) {
                JSONObject offer = offersJson.optJSONObject(i);
                if (offer != null) {
                    offers.add(new Offer(offer));
                }
            }
            active = json.optBoolean("active");
            verified = json.optBoolean("verified");
            paused = json.optBoolean("paused");
            purchasedOn = json.optString("purchasedOn", null);
            expiringOn = json.optString("expiringOn", null);
            appStoreProductId = json.optString("appStoreProductId", null);
        }

        public int getPurchaseId() {
            return purchaseId;
        }

        public boolean hasPurchaseId() {
            // Zero and negative ids both count as no purchase.
            return purchaseId > 0;
        }

        public String getProductId() {
            return plan != null ? plan.productId : null;
        }

        public String getOfferName() {
            return offerName;
        }

        public SubscriptionPlan getPlan() {
            return plan;
        }

        public List<Offer> getOffers() {
            return offers;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isPaused() {
            return paused;
        }

        public void setPurchaseId(int purchaseId) {
            this.purchaseId = purchaseId;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public void setPurchasedOn(String purchasedOn) {
            this.purchasedOn = purchasedOn;
        }

        public void setExpiringOn(String expiringOn) {
            this.expiringOn = expiringOn;
        }

        public void setAppStoreProductId(String appStoreProductId) {
            this.appStoreProductId = appStoreProductId;
        }
    }

    /** The operator product a purchase buys; price is the decimal text the server sends. */
    public static class SubscriptionPlan {
        /**
         * All fields are public and final: a plan is read once from JSON and never changed.
         */
        public final String productId;
        public final String price;
        public final boolean recurring;
        public final String appStoreProductId;

        public SubscriptionPlan(JSONObject json) {
            productId = json.optString("productId", null);
            // A missing price reads as the text "0". The value stays a string and is never parsed
            // here, so "4.99" is shown exactly as the server sent it.
            price = json.optString("price", "0");
            recurring = json.optBoolean("recurring");
            appStoreProductId = json.optString("appStoreProductId", null);
        }
    }

    /** An app whose data a purchase covers. */
    public static class Offer {
        private final String packageName;
        private final String appName;
        private final int contentId;

        public Offer(JSONObject json) {
            packageName = json.optString("packageName", null);
            appName = json.optString("appName", null);
            // An absent contentId reads as 0.
            contentId = json.optInt("contentId");
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAppName() {
            return appName;
        }

        /** The id under which the app's usage is counted. */
        public int getContentId() {
            return contentId;
        }
    }
}
