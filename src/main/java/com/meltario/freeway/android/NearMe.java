/*
 * Turns a reply object into a list of Offer values read with org.json's opt getters, so absent or
 * wrongly typed fields fall back to defaults instead of throwing.
 */
package com.meltario.freeway.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a near-me request: the places close to the user that sponsor data, nearest
 * first.
 */
public final class NearMe {

    private NearMe() {
    }

    static List<Offer> parse(JSONObject reply) {
        List<Offer> offers = new ArrayList<>();
        JSONArray list = reply.optJSONArray("offers");
        // A missing or non-array "offers" gives an empty list; entries that are not objects are
        // skipped, and the others keep the server's order.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject offer = list.optJSONObject(i);
            if (offer != null) {
                offers.add(new Offer(offer));
            }
        }
        return offers;
    }

    /** One place: the campaign it offers, its name and address, and its distance in metres. */
    public static class Offer {
        private final int campaignId;
        private final String name;
        private final String address;
        private final double distance;

        /**
         * Missing keys give 0 for the campaign id and the distance, and an empty string for the
         * name and the address.
         */
        Offer(JSONObject json) {
            campaignId = json.optInt("campaignId");
            name = json.optString("name");
            address = json.optString("address");
            distance = json.optDouble("distance", 0);
        }

        public int getCampaignId() {
            return campaignId;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public double getDistance() {
            return distance;
        }
    }
}
