/*
 * Opens an offer's page from the list on the offers screen and checks its claim button, its
 * banner, the web view content and the result code, then pull-to-refresh and the retrying of
 * failed loads. openOffer signs in, launches the offers screen, clicks a list row and launches the
 * WebViewOfferActivity intent that the click recorded. Changes reach the page through the shared
 * PurchaseManager catalogue: a claim posted directly with RequestExecutor shows on the page only
 * after refreshCatalog. pullDown and load stand in for touch input and for the web view's client
 * callbacks, since Robolectric draws no frames and loads no pages.
 */
package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.Authenticator;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** An offer's page, opened from the offers screen's list: its state, kept current, and claiming it. */
@RunWith(RobolectricTestRunner.class)
public class OfferPageTest extends AppTestSupport {

    /**
     * Set by openOffer and used later as the context for an intent built by hand.
     */
    private CategoryActivity offers;

    /** Signs in silently, opens the offers screen by its action and taps the offer's row on Explore. */
    private WebViewOfferActivity openOffer(int row) {
        // Sign-in is settled before the launch so that the offers screen has a token and a loaded
        // catalogue to list.
        Authenticator.getInstance().sendAuthRequest();
        settle();
        offers = launch(new Intent("com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet"));
        RecyclerView list = offers.findViewById(R.id.recycler_view);
        // In these tests row 0 leads to campaign 1 and row 1 to campaign 2, the ids that the
        // assertions check.
        list.getChildAt(row).performClick();
        Intent next = shadowOf(offers).getNextStartedActivity();
        assertEquals(WebViewOfferActivity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PurchaseManager catalogue() {
        return ServiceLocator.get(PurchaseManager.class);
    }

    @Test
    public void thePageRefreshesWhenTheOffersStateChangesInTheCatalogue() throws Exception {
        WebViewOfferActivity page = openOffer(0);
        View banner = page.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, page.findViewById(R.id.claim_button).getVisibility());
        assertEquals(View.GONE, banner.getVisibility());

        // The offer is claimed elsewhere; the page learns of it when the catalogue is next reloaded (as its
        // refresh timer does once it is due: a clock the looper cannot move here).
        RequestExecutor.post("offers/claim", new JSONObject().put("campaignId", 1)
                .put("token", prefs().getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)), null);
        // The claim is posted outside the page with the stored token and no callback; even after
        // it completes, the page keeps its claim button, because it has not yet seen the change.
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.claim_button).getVisibility());
        // Reloading the catalogue is what brings the claimed state to the open page.
        catalogue().refreshCatalog();
        settle();
        assertTrue(catalogue().getPurchase(1).isActive());
        // The banner told of the change, faded in and then slid away.
        assertEquals("Active", text(page, R.id.banner));
        // The banner's slide-out animation starts 3000 ms in, and its view already ends up GONE.
        assertEquals(3000, banner.getAnimation().getStartOffset());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.claim_button).getVisibility());
        // The page's result is RESULT_OK once the offer's state has changed.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The web view was loaded again with content that shows the new state.
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Active"));
    }

    @Test
    public void claimingAFreeOfferMakesItActive() {
        WebViewOfferActivity page = openOffer(0);
        Button claim = page.findViewById(R.id.claim_button);
        assertEquals("Get it free", claim.getText().toString());
        claim.performClick();
        // The button is disabled while the claim is in flight, so a second tap cannot send another
        // claim.
        assertFalse(claim.isEnabled());
        settle();
        // A successful claim adds campaign 1 to the catalogue's selected ids.
        assertTrue(catalogue().getSelectedIds().contains(1));
        assertEquals("Active", text(page, R.id.banner));
        assertEquals(View.GONE, claim.getVisibility());
    }

    @Test
    public void aFailedClaimCanBeRetried() {
        WebViewOfferActivity page = openOffer(0);
        Button claim = page.findViewById(R.id.claim_button);
        server.forceStatus("offers/claim", 500);
        claim.performClick();
        settle();
        // A failed claim shows a toast, leaves the offer inactive and turns the button back on,
        // relabelled Retry.
        assertEquals("The offer could not be claimed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(catalogue().getPurchase(1).isActive());
        assertEquals(View.VISIBLE, claim.getVisibility());
        assertTrue(claim.isEnabled());
        assertEquals("Retry", claim.getText().toString());

        // A status of 0 removes the forced failure, so the same button's next click succeeds.
        server.forceStatus("offers/claim", 0);
        claim.performClick();
        settle();
        assertTrue(catalogue().getPurchase(1).isActive());
        assertEquals(View.GONE, claim.getVisibility());
    }

    @Test
    public void paidOffersCannotBeClaimedAndAnOfferNoLongerListedClosesItsPage() throws Exception {
        WebViewOfferActivity page = openOffer(1);
        // The paid offer has no claim button, and its page content carries the price 10000.
        assertEquals(View.GONE, page.findViewById(R.id.claim_button).getVisibility());
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("10000"));
        RequestExecutor.post("offers/claim", new JSONObject().put("campaignId", 2)
                .put("token", prefs().getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)), null);
        settle();
        catalogue().refreshCatalog();
        settle();
        // Even a claim posted directly to the server leaves the paid offer inactive after the
        // catalogue reloads.
        assertFalse("a billed pack was claimed free", catalogue().getPurchase(2).isActive());

        // Offer id 99 is not in the catalogue, so its page finishes at once and shows a toast.
        Activity gone = launch(new Intent(offers, WebViewOfferActivity.class).putExtra(WebViewOfferActivity.EXTRA_OFFER_ID, 99));
        assertTrue(gone.isFinishing());
        assertEquals("This offer is no longer available.", ShadowToast.getTextOfLatestToast());
    }

    private static void pullDown(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The drag starts 10 px from the top, at half the view's width.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves of 40 px, with 10 ms of looper time between them, give a 400 px drag spread
        // over time, ending at y 410 on release.
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 10 + 40 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 410, 0));
        // The spinner settles; Robolectric draws no frame, so the spinner's view is told its animation ended.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup layout = (ViewGroup) view;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The spinner's child view is found by its simple class name, and its onAnimationEnd
            // hook is called by reflection.
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    /** One load of the page as the web view reports it to its client; failed: the main frame did not load. */
    private static void load(WebView web, boolean failed) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "about:blank", null);
        if (failed) {
            // An error reported for the main frame is what marks this load as failed.
            client.onReceivedError(web, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse("about:blank"); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            }, null);
        }
        client.onPageFinished(web, "about:blank");
        // Two seconds of looper time let any retry that the client scheduled after the load
        // actually run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void thePageReloadsWhenPulledAndRetriesAFailedLoadThreeTimes() {
        WebViewOfferActivity page = openOffer(0);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh);
        pullDown(swipe);
        // The pull causes exactly one reload.
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        load(page.webView, false);
        // A successful load turns the refresh spinner off.
        assertFalse(swipe.isRefreshing());

        for (int i = 0; i < 4; i++) {
            load(page.webView, true);
        }
        // Four failed loads in a row cause only three retries, so the reload count goes from 1 to
        // 4.
        assertEquals(1 + 3, shadowOf(page.webView).getReloadInvocations());
        // A page that loads starts the count afresh.
        load(page.webView, false);
        load(page.webView, true);
        // The successful load resets the retry count, so one more failure reloads again, giving 5.
        assertEquals(5, shadowOf(page.webView).getReloadInvocations());
    }
}
