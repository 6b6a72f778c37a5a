/*
 * Runs operator billing on the MyData brand against the backend replacement. Setup authenticates a
 * user, stores the token and waits for the catalogue; teardown stops the purchase manager's timer
 * and clears static verifier and notification state. Purchase tests go from the offer page to the
 * OTP screen, submit codes, then mark purchases as paid, paused or expired on the server and poll
 * with waitFor until the app reacts. The outcome is read from three places: pending ids in
 * preferences, purchase flags in the catalogue, and recorded analytics events. Time-based checks
 * are moved forward by shifting the verifier's static timestamps back.
 */
package com.meltario.freeway.android.operatorbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.common.core.di.ServiceLocator;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.notification.NotificationHelper;
import com.meltario.freeway.android.ui.MyDataSubscribeOtpActivity;
import com.meltario.freeway.android.ui.WebViewOfferActivity;
import com.meltario.freeway.core.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Operator billing on the MyData brand: OTP purchase, pending-purchase polling, background checks, heads-up buttons. */
@RunWith(RobolectricTestRunner.class)
public class OperatorBillingTest extends AppTestSupport {

    private static final int PACK = 2;   // the backend's one-time data pack
    private static final int WEEKLY = 3; // its recurring subscription (covers com.example.video)
    /**
     * Holds the brand in force before this test, so teardown can restore it.
     */
    private BrandConfig.Brand savedBrand;
    private Application app;

    @Before
    public void signInOnMyData() throws Exception {
        savedBrand = BrandConfig.brand;
        BrandConfig.brand = BrandConfig.Brand.MYDATA;
        app = RuntimeEnvironment.getApplication();
        // A one-element array, because the anonymous callback cannot assign a local variable;
        // waitFor keeps settling until the token arrives or three seconds pass.
        final String[] token = new String[1];
        RequestExecutor.post("auth/authenticate", new JSONObject().put("userGUID", "billing-user"),
                new ApiCallback<JSONObject>(null, null, null, true) {
                    @Override
                    protected void onSuccess(int statusCode, Response<JSONObject> response) {
                        token[0] = response.data.optString("token");
                    }
                });
        waitFor(() -> token[0] != null, 3000);
        // The token is stored under the app's auth-token key, so the app's later requests carry
        // it.
        prefs().put(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, token[0], true);
        catalog().refreshCatalog();
        // Setup is complete only once the catalogue has an entry for WEEKLY, which the purchase
        // tests read.
        waitFor(() -> catalog().getPurchase(WEEKLY) != null, 3000);
    }

    @After
    public void restoreBrandAndStopPolling() throws Exception {
        BrandConfig.brand = savedBrand;
        OperatorPurchaseManager billing = ServiceLocator.get(OperatorPurchaseManager.class);
        // The timer is disabled before it is cancelled, so nothing that is already running can
        // schedule it again.
        billing.disableTimer();
        billing.cancelTimer();
        settle(); // a verify already on its way answers while this test's user and server still exist
        for (Class<?> singleton : new Class<?>[] {SubscriptionVerifier.class, NotificationHelper.class}) {
            // getDeclaredField throws if the field is renamed, which would fail every test's
            // teardown.
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null); // they hold this test's PurchaseManager / NotificationManager
        }
        // These timestamps and flags are static, so they are zeroed to keep one test's checks and
        // in-flight verifies from reaching the next test.
        SubscriptionVerifier.allCheckTime = SubscriptionVerifier.foregroundCheckTime = 0;
        SubscriptionVerifier.verifyInProgress = SubscriptionVerifier.verifyQueued = false;
    }

    @Test
    public void rightOtpAndPaidPurchaseClosesScreenAndActivatesSubscription() throws Exception {
        MyDataSubscribeOtpActivity screen = openOtpScreen();
        // otpFor gives null when the screen never asked the operator for a code.
        String otp = server.otpFor(WEEKLY);
        assertNotNull("opening the screen asks the operator for an OTP", otp);
        // Values are compared as strings, so WEEKLY's campaign id 3 is written as "3".
        assertTrue("the request is reported for its campaign", analytics("PURCHASE_REQUEST", "campaignId", "3"));

        submit(screen, otp);
        int purchaseId = server.purchaseIdFor(WEEKLY);
        assertTrue(purchaseId > 0);
        // Pending ids are stored as a JSON object keyed by the purchase id as a string.
        assertTrue(pendingIds().has(String.valueOf(purchaseId)));
        assertFalse("unpaid: still waiting", screen.isFinishing());
        assertFalse(catalog().getPurchase(WEEKLY).isActive());

        server.markPaid(purchaseId);
        // Up to nine seconds, long enough for more than one of the 5 s polls to see the purchase
        // paid.
        waitFor(screen::isFinishing, 9000);
        assertTrue("the listener got onPurchased and closed the screen", screen.isFinishing());
        Subscription.Purchase bought = catalog().getPurchase(WEEKLY);
        assertTrue(bought.isActive());
        assertEquals(purchaseId, bought.getPurchaseId());
        assertEquals(0, pendingIds().length());
        assertTrue(analytics("PURCHASE_NEW_2", "purchasedId", String.valueOf(purchaseId)));
    }

    @Test
    public void unpaidPurchaseStaysPendingThenFailsWhenPaymentWindowCloses() throws Exception {
        server.setPaymentWindow(22000); // five polls, 5 s apart, find it unpaid
        MyDataSubscribeOtpActivity screen = openOtpScreen();
        submit(screen, server.otpFor(WEEKLY));
        int purchaseId = server.purchaseIdFor(WEEKLY);
        assertTrue(pendingIds().has(String.valueOf(purchaseId)));

        // The wait of 24 s gives the 22 s payment window plus one more poll.
        waitFor(() -> analytics("PURCHASE_STATUS", "status", "PENDING"), 24000);
        assertTrue("after five polls the purchase is reported still pending", analytics("PURCHASE_STATUS", "status", "PENDING"));
        assertTrue(pendingIds().has(String.valueOf(purchaseId)));
        assertFalse(analytics("PURCHASE_FAIL", "campaignId", "3"));

        waitFor(() -> pendingIds().length() == 0, 9000);
        assertEquals("the failed purchase is no longer polled", 0, pendingIds().length());
        assertTrue(analytics("PURCHASE_FAIL", "reason", "Payment not received"));
        assertFalse(catalog().getPurchase(WEEKLY).isActive());
        assertFalse("a failure leaves the screen open for another try", screen.isFinishing());
    }

    @Test
    public void wrongOrEmptyOtpOpensNoPurchase() throws Exception {
        // Opens the OTP screen directly with a "CampaignId" extra, which is a different key from
        // the "campaignId" the offer page is given.
        MyDataSubscribeOtpActivity screen = launch(new Intent(app, MyDataSubscribeOtpActivity.class).putExtra("CampaignId", PACK));
        screen.findViewById(R.id.btn_submit).performClick();
        settle();
        // An empty code only shows a toast; no ENTERED_PIN event with automatic 0 is posted.
        assertEquals(app.getString(R.string.purchase_empty_otp), ShadowToast.getTextOfLatestToast());
        assertFalse(analytics("ENTERED_PIN", "automatic", "0"));

        String otp = server.otpFor(PACK);
        // Picks a code that surely differs from the issued one: "1111" if the issued code is
        // "0000", otherwise "0000".
        submit(screen, otp.equals("0000") ? "1111" : "0000");
        assertEquals(app.getString(R.string.other_issue_in_validating_offer), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.purchaseIdFor(PACK));
        assertEquals(0, pendingIds().length());
        // The operator's rejection is reported with status code 403, and no purchase id is
        // created.
        assertTrue(analytics("PURCHASE_OTP_VERIFICATION", "statusCode", "403"));
        assertTrue("a one-time pack is reported as such", analytics("PURCHASE_OTP_VERIFICATION", "type", "ONE_TIME"));
        assertFalse(screen.isFinishing());

        // Opening the screen requested one OTP, Resend adds a second, and sixty idle seconds add a
        // third.
        assertEquals(1, count("PURCHASE_REQUEST"));
        screen.findViewById(R.id.resend_otp_text_view).performClick();
        settle();
        assertEquals("Resend asks the operator for another OTP", 2, count("PURCHASE_REQUEST"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals("so does a minute without a code", 3, count("PURCHASE_REQUEST"));
    }

    @Test
    public void pendingPurchaseIsConfirmedAfterRestart() throws Exception {
        MyDataSubscribeOtpActivity screen = openOtpScreen();
        submit(screen, server.otpFor(WEEKLY));
        int purchaseId = server.purchaseIdFor(WEEKLY);
        OperatorPurchaseManager before = ServiceLocator.get(OperatorPurchaseManager.class);
        before.disableTimer(); // the process dies with its retry timer
        before.cancelTimer();

        server.markPaid(purchaseId);
        // Running onCreate again rebuilds the services, as the check that a new manager instance
        // exists shows, and the new one picks up the stored pending id.
        app.onCreate();
        assertTrue(ServiceLocator.get(OperatorPurchaseManager.class) != before);
        waitFor(() -> pendingIds().length() == 0 && catalog().getPurchase(WEEKLY) != null, 5000);
        assertEquals(0, pendingIds().length());
        assertTrue(catalog().getPurchase(WEEKLY).isActive());
        assertEquals(purchaseId, catalog().getPurchase(WEEKLY).getPurchaseId());
    }

    @Test
    public void backgroundCheckPausesTheSubscriptionTheOperatorPaused() throws Exception {
        int purchaseId = buyAndPay();
        assertFalse(catalog().getPurchase(WEEKLY).isPaused());

        server.setPaused(purchaseId, true);
        SubscriptionVerifier.allCheckTime -= 30 * 60 * 1000L; // half an hour later
        // Called with null; the 30-minute shift above is what lets this check run.
        SubscriptionVerifier.getInstance(app).checkSubscriptions(null);
        waitFor(() -> catalog().getPurchase(WEEKLY).isPaused(), 3000);
        assertTrue(catalog().getPurchase(WEEKLY).isPaused());
        assertTrue(analytics("PURCHASE_STATUS", "status", "PAUSE"));
        // A pause moves the catalogue to the UI_UPDATE state.
        assertEquals(PurchaseManager.CatalogState.UI_UPDATE, catalog().catalogState.getState());
    }

    @Test
    public void expiredSubscriptionOfForegroundAppRaisesHeadsUp() throws Exception {
        int purchaseId = buyAndPay();
        // Only the video app is reported, and as foreground; WEEKLY covers that package, so the
        // expired subscription belongs to the app in use.
        ActivityManager.RunningAppProcessInfo video = new ActivityManager.RunningAppProcessInfo("com.example.video", 1, null);
        video.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(video));
        server.expire(purchaseId);

        SubscriptionVerifier.foregroundCheckTime -= 2 * 60 * 1000L; // two minutes later, in the video app
        catalog().refreshCatalog(); // the next load still holds the pack, so its check runs
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> manager.getActiveNotifications().length > 0 && !catalog().getPurchase(WEEKLY).isActive(), 3000);
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals(864212, manager.getActiveNotifications()[0].getId());
        assertFalse("the reloaded catalogue no longer holds it", catalog().getPurchase(WEEKLY).isActive());
    }

    @Test
    public void headsUpButtonBroadcastsCancelTheNotification() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The heads-up is shown with a null title; only its buttons are exercised.
        NotificationHelper.getInstance().showNotification(app, null, NotificationModel.NotificationType.HEADSUP_CONFIRM_VPN_PERMISSION);
        assertEquals(1, manager.getActiveNotifications().length);
        buttonIntent("com.meltario.cancel.notification").send();
        settle();
        assertEquals("Cancel removed the heads-up", 0, manager.getActiveNotifications().length);
        // Cancel removes the notification but leaves SHOW_TURN_ACTIVE_OFFER_MSG true. Only "do not
        // show again" below sets it to false.
        assertTrue(prefs().getBoolean(AppPreferences.PreferenceKey.SHOW_TURN_ACTIVE_OFFER_MSG, true));

        NotificationHelper.getInstance().showNotification(app, "Turn on free data", NotificationModel.NotificationType.HEADSUP_TURN_ON_DATA_FREE_MODE);
        assertEquals(1, manager.getActiveNotifications().length);
        buttonIntent("com.meltario.do.not.show.again").send();
        settle();
        assertEquals(0, manager.getActiveNotifications().length);
        assertFalse(prefs().getBoolean(AppPreferences.PreferenceKey.SHOW_TURN_ACTIVE_OFFER_MSG, true));
    }

    /** A weekly subscription bought, paid and confirmed; the next catalogue load starts the verifier's timers. */
    private int buyAndPay() throws Exception {
        submit(openOtpScreen(), server.otpFor(WEEKLY));
        int purchaseId = server.purchaseIdFor(WEEKLY);
        server.markPaid(purchaseId);
        waitFor(() -> pendingIds().length() == 0, 9000);
        catalog().refreshCatalog();
        waitFor(() -> catalog().hasSubscriptions(), 3000);
        assertTrue(catalog().hasSubscriptions());
        return purchaseId;
    }

    /** The offer's page opens the OTP screen for a plan, as the user taps Subscribe. */
    private MyDataSubscribeOtpActivity openOtpScreen() {
        WebViewOfferActivity offer = launch(new Intent(app, WebViewOfferActivity.class).putExtra("campaignId", WEEKLY));
        offer.findViewById(com.meltario.freeway.ui.R.id.claim_button).performClick();
        Intent next = shadowOf(offer).getNextStartedActivity();
        assertEquals(MyDataSubscribeOtpActivity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    private static void submit(MyDataSubscribeOtpActivity screen, String otp) {
        int[] boxes = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(otp.substring(i, i + 1));
        }
        screen.findViewById(R.id.btn_submit).performClick();
        settle();
    }

    private PendingIntent buttonIntent(String action) {
        // FLAG_NO_CREATE returns null unless a matching broadcast PendingIntent already exists, so
        // a non-null result shows the heads-up registered this button's action.
        PendingIntent button = PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_NO_CREATE);
        assertNotNull("the heads-up carries a button for " + action, button);
        return button;
    }

    private static PurchaseManager catalog() {
        return ServiceLocator.get(PurchaseManager.class);
    }

    private static JSONObject pendingIds() {
        try {
            String json = prefs().getString(AppPreferences.PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, true);
            // A missing or empty value counts as no pending ids, and a parse error becomes an
            // AssertionError, so callers need no checked exceptions.
            return json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether an analytics event of that name was posted with the parameter key equal to value. */
    private boolean analytics(String event, String key, String value) {
        for (JSONObject body : server.recorded("analytics")) {
            // String.valueOf lets a numeric parameter match its string form. An event posted
            // without params would make optJSONObject return null and fail here.
            if (event.equals(body.optString("event")) && value.equals(String.valueOf(body.optJSONObject("params").opt(key)))) {
                return true;
            }
        }
        return false;
    }

    private int count(String event) {
        int n = 0;
        for (JSONObject body : server.recorded("analytics")) {
            n += event.equals(body.optString("event")) ? 1 : 0;
        }
        return n;
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Settles at least once, even if the condition already holds. At the deadline it returns
        // without failing, so callers assert the outcome themselves.
        do {
            settle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
