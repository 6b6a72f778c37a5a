package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

/** An offer's page, opened from the offers screen's list: its state, kept current, and claiming it. */
@RunWith(RobolectricTestRunner.class)
public class OfferPageTest extends AppTestSupport {

    private CategoryActivity offers;

    /** Signs in silently, opens the offers screen by its action and taps the offer's row on Explore. */
    private WebViewOfferActivity openOffer(int row) {
        Authenticator.getInstance().sendAuthRequest();
        settle();
        offers = launch(new Intent("com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet"));
        RecyclerView list = offers.findViewById(R.id.recycler_view);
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
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.claim_button).getVisibility());
        catalogue().refreshCatalog();
        settle();
        assertTrue(catalogue().getPurchase(1).isActive());
        // The banner told of the change, faded in and then slid away.
        assertEquals("Active", text(page, R.id.banner));
        assertEquals(3000, banner.getAnimation().getStartOffset());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.claim_button).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Active"));
    }

    @Test
    public void claimingAFreeOfferMakesItActive() {
        WebViewOfferActivity page = openOffer(0);
        Button claim = page.findViewById(R.id.claim_button);
        assertEquals("Get it free", claim.getText().toString());
        claim.performClick();
        assertFalse(claim.isEnabled());
        settle();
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
        assertEquals("The offer could not be claimed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(catalogue().getPurchase(1).isActive());
        assertEquals(View.VISIBLE, claim.getVisibility());
        assertTrue(claim.isEnabled());
        assertEquals("Retry", claim.getText().toString());

        server.forceStatus("offers/claim", 0);
        claim.performClick();
        settle();
        assertTrue(catalogue().getPurchase(1).isActive());
        assertEquals(View.GONE, claim.getVisibility());
    }

    @Test
    public void paidOffersCannotBeClaimedAndAnOfferNoLongerListedClosesItsPage() {
        WebViewOfferActivity page = openOffer(1);
        assertEquals(View.GONE, page.findViewById(R.id.claim_button).getVisibility());
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("10000"));

        Activity gone = launch(new Intent(offers, WebViewOfferActivity.class).putExtra(WebViewOfferActivity.EXTRA_OFFER_ID, 99));
        assertTrue(gone.isFinishing());
        assertEquals("This offer is no longer available.", ShadowToast.getTextOfLatestToast());
    }
}
