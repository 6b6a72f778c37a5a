/*
 * Immutable pair of campaign and content ids, fixed at construction; Settings keeps these records
 * in a string-keyed map.
 */
package com.meltario.vpn.data.usage;

/**
 * Campaign and content an offer's usage is counted under.
 */
public class OfferRecord {
    private final int campaignId;
    private final int contentId;

    public OfferRecord(int campaignId, int contentId) {
        this.campaignId = campaignId;
        this.contentId = contentId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public int getContentId() {
        return contentId;
    }
}
