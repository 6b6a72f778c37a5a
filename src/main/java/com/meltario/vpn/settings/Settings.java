/*
 * Static settings shared by the VPN SDK: volatile session fields, timing values, fixed feature
 * switches and concurrent maps keyed by uid or campaign. The maps are returned directly, without
 * copies, so callers fill and read the same instances. isUidFilterEnabled and the tunnel setup in
 * the service both depend on what has been put into sponsoredUids by the time they run.
 */
package com.meltario.vpn.settings;

import android.os.Process;

import com.meltario.vpn.data.usage.OfferRecord;
import com.meltario.vpn.sdk.VpnClient;
import com.meltario.vpn.session.VpnSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the VPN and usage SDK. The session fields are written by VpnSession and VpnManager;
 * the maps describe which uids, contents and campaigns are sponsored.
 */
public class Settings {
    /**
     * Volatile, so a write from one thread is seen by the next read on any other thread.
     */
    public static volatile String userId;
    public static volatile String authToken;
    /** Seconds between usage uploads. */
    public static int uploadIntervalSeconds = 300;
    /** Seconds between checks whether an upload is due. */
    public static int uploadDelaySeconds = 60;
    /** Feeds are handed to the uploader only while this is positive. */
    public static int uploadInterval = uploadIntervalSeconds;
    /** Seconds between collections of the per-uid counters. */
    public static int statsInterval = 30;

    /**
     * Sponsored uids, keyed by uid; in per-app mode the service limits the tunnel to this key set.
     */
    private static final Map<Integer, Integer> sponsoredUids = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> contentIdMap = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> campaignIdMap = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> purchaseEnabledMap = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> purchaseIdMap = new ConcurrentHashMap<>();
    private static final Map<String, OfferRecord> offerRecords = new ConcurrentHashMap<>();
    /**
     * Last server total per campaign; a campaign with no entry reads as 0 through
     * getLastTotalForCampaign.
     */
    private static final Map<Integer, Long> lastServerTotals = new ConcurrentHashMap<>();

    public static void clearAuthToken() {
        // Goes through VpnSession, so the in-memory token and the stored preference are cleared
        // together.
        VpnSession.setAuthToken(null);
    }

    /** Package names are looked up per uid while per-app metadata is active. */
    public static boolean isPackageLookupEnabled() {
        // parseBoolean gives false for a missing parameter, so lookups stay off until the
        // parameter reads "true", ignoring case.
        return Boolean.parseBoolean(VpnClient.getParam("perAppMetaDataActiveStatus"));
    }

    public static int getFreewayUid() {
        // The uid of this process, the app the SDK runs in.
        return Process.myUid();
    }

    public static boolean isSponsorshipEnabled() {
        return true;
    }

    /** Uids are filtered only once the sponsored uid map has entries. */
    public static boolean isUidFilterEnabled() {
        return !sponsoredUids.isEmpty();
    }

    public static Map<Integer, Integer> getSponsoredUids() {
        return sponsoredUids;
    }

    public static long getLastTotalForCampaign(int campaignId) {
        Long total = lastServerTotals.get(campaignId);
        // Unboxing a null Long would throw, so a missing entry returns an explicit 0.
        return total != null ? total : 0L;
    }

    public static void setLastTotalForCampaign(int campaignId, long total) {
        lastServerTotals.put(campaignId, total);
    }

    public static boolean isUploadJsonLogEnabled() {
        return false;
    }

    public static boolean isServerUsageRecordingEnabled() {
        return true;
    }

    public static String getUploadJsonFileName() {
        return "usage_upload.log";
    }

    public static String getUsageCsvFileName() {
        return "usage_stats.csv";
    }

    public static int getDefaultCampaignId() {
        return 0;
    }

    /** All tunnelled data counts as sponsored. */
    public static boolean isSponsoredEnabled() {
        return true;
    }

    /** Uid whose usage goes to the sponsored campaign; -1 for none. */
    public static int getSponsoredId() {
        return -1;
    }

    public static int getSponsoredCampaignId() {
        // Sponsored usage falls back to the default campaign id, 0.
        return getDefaultCampaignId();
    }

    public static int getSponsoredContentId() {
        return 0;
    }

    public static Map<Integer, Integer> getContentIdMap() {
        return contentIdMap;
    }

    public static Map<Integer, Integer> getCampaignIdMap() {
        return campaignIdMap;
    }

    public static Map<Integer, Boolean> getPurchaseEnabledMap() {
        return purchaseEnabledMap;
    }

    public static Map<Integer, Integer> getPurchaseIdMap() {
        return purchaseIdMap;
    }

    public static Map<String, OfferRecord> getOfferRecords() {
        return offerRecords;
    }

    public static boolean isNonSponsoredCollectionEnabled() {
        return false;
    }
}
