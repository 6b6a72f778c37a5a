/*
 * onCreate looks the offer up in the catalogue and leaves at once if it is gone; otherwise
 * updateOfferView draws the banner, the claim button and an HTML page built from the offer.
 * catalogCallback is registered only while the screen is resumed. It works with
 * isPurchaseStateChanged and setOfferUpdated, which compare the offer against shownState, the
 * snapshot the last draw recorded. Claims go through SponsoredOfferManager and come back in
 * onClaimResult, which redraws the screen. OfferWebViewClient keeps web links in the view, sends
 * other links out, and reloads a failed main page up to MAX_RETRIES times.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.SponsoredOfferManager;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.api.model.Purchase;
import com.meltario.freeway.res.Messages;
import com.meltario.freeway.ui.R;

/**
 * Shows one offer (extra campaignId) as a web page with its state. A free offer not yet taken can
 * be claimed here. The page follows the catalogue: when the offer's state changes it is redrawn and
 * a banner tells of the change, then slides away. A page that fails to load is retried a few times.
 */
public class WebViewOfferActivity extends UiState implements SponsoredOfferManager.ClaimListener {

    public static final String EXTRA_OFFER_ID = "campaignId";
    /**
     * Number of reloads allowed after main-frame errors before retryCount is reset.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Request code passed to claimOffer; onClaimResult ignores any other code.
     */
    private static final int CLAIM_REQUEST = 1;

    /**
     * These fields are package-visible; the static helpers below take the activity as an argument
     * and read them.
     */
    PurchaseManager offerRepository;
    int offerId;
    Purchase purchase;
    View bannerView;
    WebView webView;
    /**
     * Reloads made since the last reset, from 0 up to MAX_RETRIES.
     */
    int retryCount;
    /**
     * True from a main-frame error until its delayed reload starts.
     */
    boolean retrying;
    /**
     * Snapshot from stateOf at the last draw; isPurchaseStateChanged compares against it.
     */
    private String shownState;
    private SwipeRefreshLayout swipeRefresh;
    private Button claimButton;
    private final CatalogStateCallback catalogCallback = new CatalogStateCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_offer);
        offerRepository = catalogManager;
        // A missing extra gives 0; what getPurchase returns for it decides whether the page opens.
        offerId = getIntent().getIntExtra(EXTRA_OFFER_ID, 0);
        purchase = offerRepository.getPurchase(offerId);
        if (purchase == null) {
            AppUtils.showToast(Messages.StringKeys.offer_no_longer_available, Toast.LENGTH_SHORT, false);
            finish();
            // The return keeps the view setup below from running on an activity that is finishing.
            return;
        }
        bannerView = findViewById(R.id.banner);
        claimButton = findViewById(R.id.claim_button);
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plans that need an OTP go to their own screen, with the offer id under
                // CampaignId, and never reach claimOffer.
                if (isSubscription()) {
                    startActivity(new Intent(WebViewOfferActivity.this, MyDataSubscribeOtpActivity.class).putExtra("CampaignId", offerId));
                    return;
                }
                SponsoredOfferManager.getInstance().claimOffer(WebViewOfferActivity.this, String.valueOf(offerId), CLAIM_REQUEST,
                        WebViewOfferActivity.this);
                // Redrawn at once so the button follows isClaimPending after the claim has
                // started.
                updateOfferView();
            }
        });
        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new WebViewRefreshListener(this));
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new OfferWebViewClient());
        updateOfferView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        offerRepository.catalogState.register(catalogCallback);
    }

    @Override
    protected void onPause() {
        offerRepository.catalogState.unregister(catalogCallback);
        super.onPause();
    }

    /** Draws the offer as it now stands and shows the claim button while it can be claimed. */
    void updateOfferView() {
        // Recorded before drawing, so later catalogue changes are measured against what is on
        // screen now.
        shownState = stateOf(purchase);
        String status = statusText(purchase);
        ((TextView) bannerView).setText(status);
        // Claimable only when there is no status (not completed, expired or active) and the offer
        // is a Subscription.Purchase. A purchase with a plan also needs isSubscription: a plan
        // under a brand where isVietnamDataBrand is false leaves the button hidden.
        boolean claimable = status == null && purchase instanceof Subscription.Purchase
                && (((Subscription.Purchase) purchase).getPlan() == null || isSubscription());
        claimButton.setVisibility(claimable ? View.VISIBLE : View.GONE);
        // Disabled while any claim is pending, so a second tap cannot start another claim.
        claimButton.setEnabled(!SponsoredOfferManager.getInstance().isClaimPending());
        // Label order: Subscribe for OTP plans, else Retry after this offer's claim failed, else
        // Claim.
        claimButton.setText(isSubscription() ? R.string.subscribe
                : SponsoredOfferManager.getInstance().isOfferFailed(String.valueOf(offerId)) ? R.string.retry : R.string.claim_offer);
        // A null base URL, because the page is built from text rather than fetched.
        webView.loadDataWithBaseURL(null, page(purchase, status), "text/html", "utf-8", null);
    }

    /** A MyData plan is bought with the operator's OTP on its own screen. */
    private boolean isSubscription() {
        return BrandConfig.isVietnamDataBrand() && purchase instanceof Subscription.Purchase
                && ((Subscription.Purchase) purchase).getPlan() != null;
    }

    static boolean isPurchaseStateChanged(WebViewOfferActivity activity, Purchase purchase) {
        // Compares two snapshot strings; any change in the claimed, completed, active or
        // expired-reason part counts as changed.
        return !stateOf(purchase).equals(activity.shownState);
    }

    /** An updated offer is announced by the banner, which slides away after a while. */
    static void setOfferUpdated(WebViewOfferActivity activity, boolean updated) {
        if (updated) {
            Animation show = new AlphaAnimation(0f, 1f);
            show.setDuration(500);
            show.setAnimationListener(new SlideDownAnimationListener(activity));
            activity.bannerView.setVisibility(View.VISIBLE);
            activity.bannerView.startAnimation(show);
        }
        // Tells the opener whether the offer changed while it was shown: RESULT_OK after an
        // update, RESULT_CANCELED otherwise, with the last call winning.
        activity.setResult(updated ? RESULT_OK : RESULT_CANCELED);
    }

    @Override
    public void onClaimResult(int requestCode, boolean claimed) {
        // Results with another request code are ignored here.
        if (requestCode != CLAIM_REQUEST) {
            return;
        }
        if (!claimed) {
            Toast.makeText(this, R.string.offer_claim_failed, Toast.LENGTH_SHORT).show();
        }
        // The manager marks the claim finished after telling its listener.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs only after the manager's current call has returned, so the redraw reads the
                // claim as finished.
                updateOfferView();
            }
        });
    }

    private static String stateOf(Purchase purchase) {
        // Only a Subscription.Purchase can be active; any other purchase counts as not active.
        boolean active = purchase instanceof Subscription.Purchase && ((Subscription.Purchase) purchase).isActive();
        // Null values join as the text "null", so an untouched offer gives something like
        // null|null|false|null and the snapshot itself is never null.
        return purchase.getClaimedOn() + "|" + purchase.getCompletedOn() + "|" + active + "|" + purchase.getExpiredReason();
    }

    /** Completed, expired or active; null while the offer is still to be taken. */
    private static String statusText(Purchase purchase) {
        // Order matters: completed wins over expired, and expired wins over active.
        if (!TextUtils.isEmpty(purchase.getCompletedOn())) {
            return AppUtils.getString(R.string.offer_status_completed);
        }
        // An expiry time of 0 or less means none is set and never expires the offer on its own. A
        // positive time in milliseconds already behind the clock does.
        if (purchase.getExpiredReason() != null
                || (purchase.getOfferExpiryTime() > 0 && purchase.getOfferExpiryTime() < System.currentTimeMillis())) {
            return AppUtils.getString(R.string.offer_status_expired);
        }
        if (purchase instanceof Subscription.Purchase && ((Subscription.Purchase) purchase).isActive()) {
            return AppUtils.getString(R.string.offer_status_active);
        }
        return null;
    }

    private static String page(Purchase purchase, String status) {
        StringBuilder html = new StringBuilder("<html><body>");
        if (purchase instanceof Subscription.Purchase) {
            Subscription.Purchase offer = (Subscription.Purchase) purchase;
            // Every value is HTML-encoded before it enters the page, so offer text shows as text
            // and cannot add markup.
            html.append("<h2>").append(TextUtils.htmlEncode(String.valueOf(offer.getOfferName()))).append("</h2>");
            if (offer.getPlan() != null) {
                html.append("<p>").append(TextUtils.htmlEncode(offer.getPlan().price)).append("</p>");
            }
            // One paragraph per app the offer contains.
            for (Subscription.Offer app : offer.getOffers()) {
                html.append("<p>").append(TextUtils.htmlEncode(String.valueOf(app.getAppName()))).append("</p>");
            }
        }
        if (status != null) {
            html.append("<p><b>").append(TextUtils.htmlEncode(status)).append("</b></p>");
        }
        return html.append("</body></html>").toString();
    }

    /** Web links open here; any other link is handed to the app that handles it. */
    private static boolean isUrlAllowed(String url) {
        // Only these prefixes stay in the view; a link such as tel: matches none of them and is
        // sent out.
        return url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:")
                || url.startsWith("data:"));
    }

    private class OfferWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isUrlAllowed(url)) {
                // Returning false lets the WebView load the URL itself.
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A link that no installed app handles is dropped rather than passed to startActivity.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            // True in both cases, so the view never loads a non-web link, even when no app took
            // it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The swipe spinner doubles as the load indicator; onPageFinished turns it off.
            swipeRefresh.setRefreshing(true);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors in images or other subresources never trigger a reload. For the main page,
            // once three reloads have run retryCount is 3, and the next error is left on screen.
            if (request.isForMainFrame() && retryCount < MAX_RETRIES) {
                retrying = true;
                retryCount++;
                // Reloads after 2000 ms. retrying stays true until then, so onPageFinished for the
                // failed load does not reset the count.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retrying = false;
                        webView.reload();
                    }
                }, 2000);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            swipeRefresh.setRefreshing(false);
            // Logs the URL through UrlLoadLogRunnable, along with whether it is one kept in the
            // view.
            uiHandler.post(new UrlLoadLogRunnable(WebViewOfferActivity.this, url, isUrlAllowed(url)));
            // A retry is still to come after a failed load; otherwise the retries start afresh.
            if (!retrying) {
                uiHandler.post(new ResetStateRunnable(WebViewOfferActivity.this));
            }
        }
    }
}
