/*
 * Robolectric scenario for OfferCompletionTracker. It claims an offer, reports its completion
 * while the server answers 500, then retries through TrackerRetryTask, first with the network down
 * and then with it up. The server's analytics log is the oracle: each completion call that runs
 * leaves one CAMPAIGN_COMPLETED event, so the event count shows how many attempts were made. All
 * the steps share one test method because the tracker is a singleton that keeps state between
 * steps.
 */
package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.api.model.Purchase;
import com.meltario.freeway.android.util.DateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Completed sponsored campaigns reported to the server, and failed reports retried. */
@RunWith(RobolectricTestRunner.class)
public class OfferCompletionTrackerTest extends AppTestSupport {

    /**
     * getInstance returns the one process-wide tracker, so its state carries from step to step
     * below.
     */
    private final OfferCompletionTracker tracker = OfferCompletionTracker.getInstance();

    /** Signs in silently, claims the free offer and returns it as the reloaded catalogue holds it. */
    private Purchase claimedOffer() throws Exception {
        // The silent sign-in stores the app auth token that the claim request below sends.
        Authenticator.getInstance().sendAuthRequest();
        settle();
        RequestExecutor.post("offers/claim", new JSONObject().put("campaignId", 1)
                .put("token", prefs().getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)), null);
        settle();
        PurchaseManager catalogue = ServiceLocator.get(PurchaseManager.class);
        // The catalogue is reloaded so the purchase carries its claim id; the assertion below
        // checks that it arrived.
        catalogue.refreshCatalog();
        settle();
        Purchase offer = catalogue.getPurchase(1);
        assertNotNull(offer.getClaimId());
        return offer;
    }

    private List<JSONObject> completionEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Keeps only completion events from the server's recorded analytics and returns just their
        // params.
        for (JSONObject event : server.recorded("analytics")) {
            if (event.getString("event").equals("CAMPAIGN_COMPLETED")) {
                events.add(event.getJSONObject("params"));
            }
        }
        return events;
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi network in the chosen connected or disconnected
        // state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The tracker keeps the preferences it found when first loaded, so this class holds one test. */
    @Test
    public void aCompletedCampaignIsReportedAndAFailedReportRetriedWhileTheNetworkIsUp() throws Exception {
        Purchase offer = claimedOffer();
        // Forcing 500 makes the first report fail, which leaves the campaign pending for a retry.
        server.forceStatus("campaign/complete", 500);
        // Reported twice in a row (two catalogue loads): only one call is in flight per campaign.
        tracker.setCompletedCampaigns(Collections.singletonList(offer), true);
        // The outcome of these two calls is checked below as exactly one event.
        tracker.setCompletedCampaigns(Collections.singletonList(offer), false);
        settle();
        assertFalse(server.isCompleted(offer.getClaimId()));
        List<JSONObject> events = completionEvents();
        assertEquals(1, events.size());
        assertEquals(500, events.get(0).getInt("httpStatus"));
        assertEquals("Forced status", events.get(0).getString("failureReason"));
        // A failed report carries the HTTP status and the failure reason but no status field.
        assertFalse(events.get(0).has("status"));

        // Status 0 lifts the forced status, so the server answers normally again.
        server.forceStatus("campaign/complete", 0);
        TrackerRetryTask retry = new TrackerRetryTask(tracker);
        setNetwork(false);
        // With the network down the retry sends nothing, so the event count stays at 1.
        retry.run();
        settle();
        assertFalse(server.isCompleted(offer.getClaimId()));
        assertEquals(1, completionEvents().size());

        setNetwork(true);
        // With the network up, the pending completion is sent and succeeds, and it sets
        // completedOn on the same Purchase object.
        retry.run();
        settle();
        assertTrue(server.isCompleted(offer.getClaimId()));
        assertNotNull(offer.getCompletedOn());
        events = completionEvents();
        assertEquals(2, events.size());
        JSONObject event = events.get(1);
        assertEquals(1, event.getInt("campaignId"));
        assertEquals(offer.getClaimId(), event.getString("claimId"));
        assertEquals(200, event.getInt("httpStatus"));
        assertEquals(1, event.getInt("status"));
        assertEquals(offer.getCompletedOn(), event.getString("completedOn"));
        assertEquals(offer.getClaimedOn(), event.getString("claimedOn"));
        // The expiry is compared as a string, formatted with a millisecond pattern that ends in a
        // literal Z.
        assertEquals(DateUtils.format(offer.getOfferExpiryTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true),
                event.getString("offerExpiryTime"));
        assertFalse(event.has("failureReason"));
        // Done: the next round has nothing left to send.
        retry.run();
        settle();
        assertEquals(2, completionEvents().size());
    }
}
