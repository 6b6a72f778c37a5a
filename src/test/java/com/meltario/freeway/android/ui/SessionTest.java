/*
 * Exercises how server answers end or renew a session. Tests sign in through Authenticator without
 * any screen, open offers by its intent action and then top-up. Top-up's amount request is where
 * revoked tokens, suspended users, a minimum version and forced errors are met. started() drains
 * every activity started from the application so a test can count them, and alertDialog() and
 * dialogMessage() from AppTestSupport read what the current dialog shows. The brand and
 * BaseFreewayApplication.finishBroadcastEnabled are static, so they are saved and restored around
 * each test.
 */
package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Authenticator;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.app.R;
import com.meltario.freeway.backgroundtask.ForceUpgradeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The session: forced logout and upgrade from server answers, closing every screen, silent re-auth, the crash notice. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    /**
     * An implicit action; launch() is expected to resolve it to CategoryActivity, the offers
     * screen.
     */
    private static final String OFFERS_ACTION = "com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet";
    /**
     * Saved per test by keepBrand because some tests switch to another brand.
     */
    private BrandConfig.Brand brand;

    @Before
    public void keepBrand() {
        brand = BrandConfig.brand;
    }

    @After
    public void restore() {
        BrandConfig.brand = brand;
        BaseFreewayApplication.finishBroadcastEnabled = true;
    }

    /** Signs the device in as the app does silently, then opens the offers screen by its action. */
    private CategoryActivity openOffers() {
        // No registration screens run: the token comes straight from the authenticate request.
        Authenticator.getInstance().sendAuthRequest();
        settle();
        assertTrue(AppUtils.isLoggedIn());
        return launch(new Intent(OFFERS_ACTION));
    }

    /** Top-up, as the offers screen's counter opens it; it asks the server for its amounts. */
    private static TopUpActivity openTopUp(CategoryActivity offers) {
        // The counter lives in the ui module's resources, hence the other R; settle() lets the
        // click's work finish before the started intent is read.
        offers.findViewById(com.meltario.freeway.ui.R.id.counter_container).performClick();
        settle();
        Intent topUp = shadowOf(offers).getNextStartedActivity();
        assertEquals(TopUpActivity.class.getName(), topUp.getComponent().getClassName());
        return launch(topUp);
    }

    /**
     * Drains every activity started from the application until the queue is empty; tests also call
     * it just to discard launches they do not check.
     */
    private static List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        return all;
    }

    private static String token() {
        return prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true);
    }

    @Test
    public void revokedTokenLogsOutWithTheDialogAndOkOpensSignIn() {
        CategoryActivity offers = openOffers();
        server.revoke(token());
        // The revoked token meets the top-up amount request, which must clear the token at once
        // but close the screens only when OK is pressed.
        TopUpActivity topUp = openTopUp(offers);

        assertTrue(TextUtils.isEmpty(token()));
        assertTrue(topUp.dialogBuilder.isDialogShowing(505));
        assertEquals(topUp.getString(R.string.dialog_invalid_access_token_message), dialogMessage());
        assertFalse("screens closed before OK", offers.isFinishing() || topUp.isFinishing());

        alertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        List<Intent> next = started();
        assertEquals(1, next.size());
        // Resolved through the package manager so the check holds whether or not the sign-in
        // intent names its class.
        assertEquals(AuthenticateActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next.get(0), 0).activityInfo.name);
        assertTrue(offers.isFinishing());
        assertTrue(topUp.isFinishing());
    }

    /** The top-up amounts are answered 401 after the user has left the app (Home). */
    @Test
    public void unauthorizedInTheBackgroundIsToldByTheLauncher() {
        launchApp();
        started();
        CategoryActivity offers = openOffers();
        server.revoke(token());
        // The click only queues the top-up intent; the screen is built after the process is marked
        // as cached and is stopped before settle(), so the 401 arrives while the app is in the
        // background.
        offers.findViewById(com.meltario.freeway.ui.R.id.counter_container).performClick();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                offers.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(offers.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class, shadowOf(offers).getNextStartedActivity())
                .setup().pause().stop().get();
        settle();

        assertTrue(TextUtils.isEmpty(token()));
        // SILENT_LOGOUT_ERROR_CODE reads 0 and no dialog showed on the stopped screen; the notice
        // appears on the next launch instead.
        assertEquals(0, prefs().getInt(PreferenceKey.SILENT_LOGOUT_ERROR_CODE, true));
        assertFalse(topUp.dialogBuilder.isDialogShowing(505));
        assertTrue(offers.isFinishing() && topUp.isFinishing());
        FreewayLauncherActivity launcher = launchApp();
        assertTrue(launcher.dialogBuilder.isDialogShowing(505));
        assertEquals(launcher.getString(R.string.dialog_invalid_access_token_message), dialogMessage());
        alertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(launcher.dialogBuilder.isDialogShowing(505));
        // After OK, the notice is not repeated on a further launch.
        assertFalse("told again on the next start", ((FreewayLauncherActivity) launchApp()).dialogBuilder.isDialogShowing(505));
    }

    @Test
    public void oldAppVersionLeadsToTheUpgradeDialog() {
        launchApp();
        started();
        CategoryActivity offers = openOffers(); // signed in with this version, 2.0
        // A minimum version above the signed-in 2.0 makes the next request force the upgrade.
        server.setMinAppVersion("2.1", "https://store.example/app");
        TopUpActivity topUp = openTopUp(offers);

        assertTrue(prefs().getBoolean(PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE, true));
        assertTrue(offers.isFinishing() && topUp.isFinishing());
        List<Intent> next = started();
        // Two screens start: the upgrade screen, which names its class, and an intent without a
        // component that opens the launcher. Either order is accepted by picking out the one with
        // a component.
        assertEquals(2, next.size());
        Intent upgradeScreen = next.get(0).getComponent() != null ? next.remove(0) : next.remove(1);
        assertEquals(ForceUpgradeActivity.class.getName(), upgradeScreen.getComponent().getClassName());
        FreewayLauncherActivity launcher = launch(next.get(0));
        // The launcher shows the upgrade dialog itself, checked by its title.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(launcher.getString(R.string.dialog_force_update_header),
                ((TextView) upgrade.findViewById(R.id.force_upgrade_title)).getText().toString());

        ForceUpgradeActivity update = launch(upgradeScreen);
        assertTrue(update.dialogBuilder.isDialogShowing(507));
        // Discards launches queued so far, so only the intent from the Update click is read next.
        started();
        Button updateButton = alertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(update.getString(R.string.dialog_force_update_positive_button), updateButton.getText().toString());
        updateButton.performClick();
        settle();
        // Update opens the URL given to the server as a VIEW intent.
        Intent view = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/app", view.getDataString());

        // Started with no extras, the screen hides Update, and its negative button closes it.
        ForceUpgradeActivity noUrl = launch(new Intent(RuntimeEnvironment.getApplication(), ForceUpgradeActivity.class));
        assertTrue(noUrl.dialogBuilder.isDialogShowing(507));
        assertFalse("Update shown without a URL", alertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        alertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(noUrl.isFinishing());
    }

    @Test
    public void suspendedUserIsLoggedOutWithTheDialog() throws Exception {
        CategoryActivity offers = openOffers();
        // A suspended user id gets the same logout and dialog as a revoked token.
        server.suspend(prefs().getString(PreferenceKey.APP_USER_ID, true));
        TopUpActivity topUp = openTopUp(offers);

        assertTrue(TextUtils.isEmpty(token()));
        assertTrue(topUp.dialogBuilder.isDialogShowing(505));
        assertEquals(topUp.getString(R.string.dialog_invalid_access_token_message), dialogMessage());
    }

    @Test
    public void logoutClosesEveryOpenScreen() {
        CategoryActivity offers = openOffers();
        TopUpActivity topUp = openTopUp(offers);
        // Clicks the listener's positive button directly with no dialog; this logs out and must
        // finish both open screens.
        new AppDialogClickListener(topUp).onClick(null, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(topUp.isFinishing());
        assertTrue(offers.isFinishing());
    }

    @Test
    public void silentLogoutWithNoScreenOpenOpensSignIn() {
        Authenticator.getInstance().sendAuthRequest();
        settle();
        assertTrue(AppUtils.isLoggedIn());
        // No screen is current, so the sign-in screen must be started from the application itself.
        assertNull(BaseFreewayApplication.currentActivity);
        BaseFreewayApplication.getInstance().forceLogout(true);
        settle();
        assertTrue(TextUtils.isEmpty(token()));
        List<Intent> next = started();
        assertEquals(1, next.size());
        assertEquals(AuthenticateActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next.get(0), 0).activityInfo.name);
    }

    /** MyData signs the device in before the phone is registered; a 401 then signs it in again unseen. */
    @Test
    public void myDataReauthenticatesSilently() {
        BrandConfig.brand = BrandConfig.Brand.MYDATA;
        CategoryActivity offers = openOffers();
        String old = token();
        server.revoke(old);
        TopUpActivity topUp = openTopUp(offers);

        // The token is replaced by a new one and the user sees nothing: no dialog, no started
        // screen, and both screens still open.
        assertFalse(TextUtils.isEmpty(token()));
        assertNotEquals(old, token());
        assertFalse(topUp.dialogBuilder.isDialogShowing(505));
        assertTrue(started().isEmpty());
        assertFalse(offers.isFinishing() || topUp.isFinishing());
    }

    /** When the silent sign-in itself fails, the user is told on the screen and stays signed out. */
    @Test
    public void myDataReauthenticationFailureIsShown() {
        BrandConfig.brand = BrandConfig.Brand.MYDATA;
        CategoryActivity offers = openOffers();
        server.revoke(token());
        // With authenticate forced to 503, re-auth fails: the token stays empty, the forced
        // message is shown, and no screen is started.
        server.forceStatus("auth/authenticate", 503);
        TopUpActivity topUp = openTopUp(offers);

        assertTrue(TextUtils.isEmpty(token()));
        assertEquals("Forced status", dialogMessage());
        assertTrue(started().isEmpty());
    }
}
