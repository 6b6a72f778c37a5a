/*
 * Exercises the consent flow that VpnApiHandler.startVpnConsent starts: the consent screen
 * (DummyActivity) and its confirmation dialog, the system consent it starts for result 222, the
 * FreewayVpnService start tracked by VpnManager's state, and the status notifications. The helpers
 * chain: askConsent starts consent and launches the screen that consentScreen finds, consentDialog
 * checks the dialog text, and systemConsent drains the screen's started-for-result queue. The
 * brand, the handler listener, VpnManager state, both notification helper singletons and the
 * tunnel device are static, so setUp saves and tearDown restores or resets them to keep tests
 * independent.
 */
package com.meltario.freeway.android.vpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.Authenticator;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.NotificationHelper;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.ui.CategoryActivity;
import com.meltario.freeway.res.R;
import com.meltario.stub.vpn.TunnelDevice;
import com.meltario.vpn.api.VpnManager;
import com.meltario.vpn.api.VpnState;
import com.meltario.vpn.service.FreewayVpnService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnConsentTest extends AppTestSupport {

    /**
     * Action an intent uses to open the consent screen directly, without going through
     * startVpnConsent.
     */
    private static final String DUMMY_ACTION = "com.meltario.android.vpn.dummy.activity.zronet";
    /**
     * Ids under which the code posts its status and heads-up notifications; notification(id) reads
     * them back by these ids.
     */
    private static final int STATUS_ID = 123456;
    private static final int HEADS_UP_ID = 864212;

    private Application app;
    private BrandConfig.Brand brand;
    /**
     * Counts calls to the handler listener set in setUp; each flow that ends without a VPN expects
     * exactly one.
     */
    private int restarts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved so tearDown can put back the brand that anotherBrandAsksThroughHeadsUpNotification
        // switches.
        brand = BrandConfig.brand;
        VpnApiHandler.getInstance().setListener(() -> restarts++);
    }

    @After
    public void tearDown() {
        BrandConfig.brand = brand;
        // Dropping the listener keeps later tests from counting into this instance's restarts.
        VpnApiHandler.getInstance().setListener(null);
        // VpnManager state and the notification helper instances are static fields, so they are
        // reset here or the next test would start from this test's state.
        ReflectionHelpers.setStaticField(VpnManager.class, "state", VpnState.IDLE);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.meltario.freeway.android.notification.NotificationHelper.class, "instance", null);
        // Closes the stub tunnel opened when the service connected, so the next test starts
        // without one.
        TunnelDevice.close();
    }

    /** The app asks for VPN consent; the consent screen opens as startVpnConsent starts it. */
    private DummyActivity askConsent() {
        // When consent is needed, startVpnConsent starts the consent screen rather than the VPN;
        // consentScreen fails if nothing was started.
        VpnApiHandler.getInstance().startVpnConsent(app, prefs());
        return launch(consentScreen());
    }

    private Intent consentScreen() {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // seen only once.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no consent screen started", next);
        assertEquals(DummyActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private Dialog consentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Matching the message text makes sure the latest dialog is the consent dialog and not
        // some other dialog.
        assertEquals(app.getString(R.string.connect_vpn_confirm_message),
                ((TextView) dialog.findViewById(R.id.tv_connect_vpn_message)).getText().toString());
        return dialog;
    }

    /** The system consent the screen started (request code 222), or null. */
    private static ShadowActivity.IntentForResult systemConsent(Activity screen) {
        // Removes started-for-result intents one by one, skipping other request codes, until one
        // with code 222 turns up; because the queue is consumed, a later call sees only later
        // starts.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode == 222) {
                return next;
            }
        }
        return null;
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String statusTitle() {
        Notification status = notification(STATUS_ID);
        // Null when no status notification is posted, which lets tests assert the status was
        // removed.
        return status == null ? null : status.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void offersScreenAsksConsentAndOkShowsFreeDataWhileTheVpnRuns() throws Exception {
        Authenticator.getInstance().sendAuthRequest();
        settle();
        launch(new Intent(app, CategoryActivity.class));
        // Without an active offer the offers screen must start nothing.
        assertNull("consent asked with no active offer", shadowOf(app).getNextStartedActivity());
        // The user claims an offer; the offers screen shows the reloaded catalogue and asks for consent.
        RequestExecutor.post("offers/claim", new JSONObject().put("campaignId", 1)
                .put("token", prefs().getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)), null);
        settle();
        // The catalogue must be reloaded after the claim for the offers screen to see the active
        // offer and ask for consent.
        ServiceLocator.get(PurchaseManager.class).refreshCatalog();
        settle();
        DummyActivity screen = launch(consentScreen());
        Dialog dialog = consentDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        ShadowActivity.IntentForResult consent = systemConsent(screen);
        assertNotNull("system consent not started", consent);
        // Delivering RESULT_OK for the system consent finishes the screen and starts the service.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FreewayVpnService.class.getName(), service.getComponent().getClassName());
        // CONNECTING is set as soon as the service is started; only after Robolectric creates it
        // and runs its start command does the state reach CONNECTED.
        assertEquals(VpnState.CONNECTING, VpnManager.getState());
        ServiceController<FreewayVpnService> vpn = Robolectric.buildService(FreewayVpnService.class, service).create().startCommand(0, 1);
        assertEquals(VpnState.CONNECTED, VpnManager.getState());
        assertEquals(app.getString(R.string.sponsored), statusTitle());
        vpn.destroy();
        // Destroying the service must remove the sponsored status notification.
        assertNull("status kept after the VPN stopped", statusTitle());

        // Opened again while the VPN is down, the offers screen asks again.
        launch(new Intent(app, CategoryActivity.class));
        // The same launch now starts the consent screen again because the VPN is down.
        consentScreen();
    }

    @Test
    public void consentCancelClosesWithoutVpn() {
        DummyActivity screen = askConsent();
        Dialog dialog = consentDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
        assertNull(systemConsent(screen));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(VpnState.IDLE, VpnManager.getState());
        // Cancel finishes the screen with no system consent and no service, and notifies the
        // listener once.
        assertEquals(1, restarts);
    }

    @Test
    public void connectsThenDisconnectsByState() {
        // A null prepare result means the system asks no consent, so startVpnConsent starts the
        // service directly and no screen opens.
        ShadowVpnService.setPrepareResult(null); // consent was given before
        VpnApiHandler.getInstance().startVpnConsent(app, prefs());
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FreewayVpnService.class.getName(), service.getComponent().getClassName());
        assertEquals(VpnState.CONNECTING, VpnManager.getState());

        // While connecting, the consent screen only closes again.
        assertTrue(launch(new Intent(DUMMY_ACTION)).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        ServiceController<FreewayVpnService> vpn = Robolectric.buildService(FreewayVpnService.class, service).create().startCommand(0, 1);
        assertEquals(VpnState.CONNECTED, VpnManager.getState());
        // carry succeeds only while the tunnel is up; the same call fails after the service is
        // destroyed.
        assertTrue(TunnelDevice.carry(app.getApplicationInfo().uid, 10, 10));

        // Opened while connected, it disconnects.
        launch(new Intent(DUMMY_ACTION));
        // Opening the screen while CONNECTED stops the service and moves to DISCONNECTING;
        // destroying it then returns the state to IDLE.
        assertEquals(VpnState.DISCONNECTING, VpnManager.getState());
        assertEquals(FreewayVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        vpn.destroy();
        assertEquals(VpnState.IDLE, VpnManager.getState());
        assertFalse(TunnelDevice.carry(app.getApplicationInfo().uid, 10, 10));
    }

    @Test
    public void restartPromptShowsOnceOnAndroid50() {
        // The app is launched first so currentActivity is set before the restart prompt is
        // expected.
        launchApp();
        assertNotNull(BaseFreewayApplication.currentActivity);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 21 to take the Android 5.0 path and restored in finally so later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        try {
            DummyActivity first = askConsent();
            AlertDialog prompt = alertDialog();
            assertNotNull("restart prompt not shown", prompt);
            assertEquals(app.getString(R.string.restart_device_to_use_sponsored_data), dialogMessage());
            // On this path the prompt replaces the system consent, so no request 222 is started.
            assertNull(systemConsent(first));
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();

            // OK clears the preference flag, which is what limits the prompt to one showing; one
            // listener call and a non-sponsored status record that no VPN started.
            assertFalse(prefs().getBoolean(AppPreferences.PreferenceKey.IS_NEEDED_TO_SHOW_DEVICE_RESTART_MESSAGE, true));
            assertEquals(1, restarts);
            assertEquals(app.getString(R.string.non_sponsored), statusTitle());

            // The next attempt asks for consent instead.
            askConsent();
            consentDialog();
            // With the flag cleared, the next ask shows the consent dialog and no alert.
            assertNull(alertDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void systemConsentRefusedReportsNoFreeData() {
        DummyActivity screen = askConsent();
        consentDialog().findViewById(R.id.btn_ok).performClick();
        ShadowActivity.IntentForResult consent = systemConsent(screen);
        // RESULT_CANCELED from the system consent ends like cancel: no service, IDLE, one listener
        // call, plus a non-sponsored status.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);

        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(VpnState.IDLE, VpnManager.getState());
        assertEquals(1, restarts);
        assertEquals(app.getString(R.string.non_sponsored), statusTitle());
    }

    @Test
    public void anotherBrandAsksThroughHeadsUpNotification() {
        // Under this brand startVpnConsent posts a heads-up notification instead of starting the
        // screen.
        BrandConfig.brand = BrandConfig.Brand.MELTARIO;
        VpnApiHandler.getInstance().startVpnConsent(app, prefs());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(notification(HEADS_UP_ID));

        // Its continue button opens the consent screen, which goes straight to the system consent.
        DummyActivity screen = launch(new Intent(DUMMY_ACTION).putExtra("needToShowDialog", false).putExtra("notificationId", HEADS_UP_ID));
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(systemConsent(screen));
        assertNull(notification(HEADS_UP_ID));
    }
}
