/*
 * Starts the launcher activity as the home screen would and follows where it routes: number entry,
 * intro, the offers screen, or a blocking dialog. Tests shape each launch beforehand through
 * preferences, the test server's forced statuses and minimum version, the static brand and the
 * emulated network. The active network and the brand are shared process state, so both are saved
 * and restored in @After. Dialogs are told apart by the ids that dialogBuilder reports as showing,
 * and their buttons are pressed through click, which settles the looper afterwards.
 */
package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher as the home screen starts it: its launch checks and where it routes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest extends AppTestSupport {

    /**
     * Class name that started intents are compared against when a test expects the offers screen.
     */
    private static final String OFFERS = CategoryActivity.class.getName();
    /**
     * JUnit builds a new instance for each test, so this field holds the brand as it was before
     * the test; restore writes it back.
     */
    private final BrandConfig.Brand brand = BrandConfig.brand;
    /**
     * The network that was active when a test first went offline. It is kept so that
     * setOnline(true) and restore can put the same NetworkInfo back after it was replaced by null.
     */
    private NetworkInfo network;

    @After
    public void restore() {
        // Only tests that called setOnline changed the network; the others leave it alone.
        if (network != null) connectivity().setActiveNetworkInfo(network);
        BrandConfig.brand = brand;
    }

    private static org.robolectric.shadows.ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved on the first call only, so a second offline call cannot overwrite
        // it with null.
        if (network == null) network = cm.getActiveNetworkInfo();
        // An active network of null is how offline is emulated.
        connectivity().setActiveNetworkInfo(online ? network : null);
    }

    /** A registered user who has seen the intro. */
    private void signedIn() throws Exception {
        register("912345678");
        // With SHOW_INTRO false the launcher skips the intro and routes straight to the offers
        // screen.
        prefs().put(PreferenceKey.SHOW_INTRO, false, true);
    }

    private static Intent started(Activity activity, String className) {
        // The intent is only peeked here, so the class check in nextStarted still sees it, and the
        // caller can still read its extras and flags.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(className, nextStarted(activity));
        return next;
    }

    private static void click(int which) {
        AlertDialog dialog = alertDialog();
        // A missing dialog fails with a clear message rather than with a NullPointerException on
        // the next line.
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        settle();
    }

    @Test
    public void signedInUserGetsTheCatalogueAndTheOffersScreen() throws Exception {
        signedIn();
        Activity launcher = launchApp();
        Intent next = started(launcher, OFFERS);
        // The offers screen is told that the launcher opened it.
        assertTrue(next.getBooleanExtra("from_launcher", false));
        assertTrue(launcher.isFinishing());
        PurchaseManager catalog = com.common.core.di.ServiceLocator.get(PurchaseManager.class);
        // The catalogue must already be loaded when the offers screen opens; campaign 2 is one of
        // its entries.
        assertNotNull("the offers screen opened without the catalogue", catalog.getPurchase(2));
        // A completed signed-in launch clears IS_FIRST_RUN.
        assertFalse(prefs().getBoolean(PreferenceKey.IS_FIRST_RUN, true));
    }

    @Test
    public void userWithoutTokenGetsNumberEntry() {
        Activity launcher = launchApp();
        started(launcher, AuthenticateActivity.class.getName());
        // A null here means the launcher started nothing beyond number entry.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** MyData signs the device in before any number is registered; a failed sign-in shows the error. */
    @Test
    public void freshMyDataInstallSignsTheDeviceInAndOpensTheOffers() {
        BrandConfig.brand = BrandConfig.Brand.MYDATA;
        // A forced 503 on sign-in must make the launcher show dialog 502 with the server error
        // message and start nothing.
        server.forceStatus("auth/authenticate", 503);
        FreewayLauncherActivity failed = launchApp();
        assertTrue(failed.dialogBuilder.isDialogShowing(502));
        assertEquals(failed.getString(R.string.dialog_server_error_message), dialogMessage());
        assertNull(shadowOf(failed).getNextStartedActivity());

        // A status of 0 removes the forced failure, so the second launch signs in normally.
        server.forceStatus("auth/authenticate", 0);
        Activity launcher = launchApp();
        started(launcher, OFFERS);
        assertTrue(launcher.isFinishing());
        // Sign-in must have stored a token, and the catalogue must have been loaded with it.
        assertFalse(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        assertNotNull("no catalogue for the issued token", com.common.core.di.ServiceLocator.get(PurchaseManager.class).getPurchase(2));
    }

    @Test
    public void introRunsOnceThenNextOrSkipEndsOnTheOffers() throws Exception {
        register("912345678"); // a new user: the intro is to be shown, once the catalogue names the line's operator
        prefs().put(PreferenceKey.IS_ROAMING_ENABLED, true, true);
        Activity launcher = launchApp();
        Intent introIntent = started(launcher, IntroActivity.class.getName());
        assertTrue(launcher.isFinishing());

        IntroActivity intro = launch(introIntent);
        // Each Next click moves the pager on by one page without finishing; with three indicators,
        // clicks reach pages 1 and 2, and the click after the loop leaves the intro.
        for (int page = 1; page < intro.indicatorCount; page++) {
            intro.nextTextView.performClick();
            assertEquals(page, intro.viewPager.getCurrentItem());
            assertFalse(intro.isFinishing());
        }
        intro.nextTextView.performClick();
        // The flags are masked because other flags may be set as well; only CLEAR_TOP is required.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(intro, OFFERS).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(intro.isFinishing());
        // Finishing the intro clears SHOW_INTRO, so the plain launch that follows goes straight to
        // the offers screen.
        assertFalse(prefs().getBoolean(PreferenceKey.SHOW_INTRO, true));

        started(launchApp(), OFFERS);

        // The flag is set again so that the skip path can be run from the same intro intent; Skip
        // must clear it as well.
        prefs().put(PreferenceKey.SHOW_INTRO, true, true);
        IntroActivity skipped = launch(introIntent);
        skipped.skipTextView.performClick();
        started(skipped, OFFERS);
        assertFalse(prefs().getBoolean(PreferenceKey.SHOW_INTRO, true));
    }

    @Test
    public void offlineLaunchOffersRetryAndExit() throws Exception {
        signedIn();
        setOnline(false);
        FreewayLauncherActivity launcher = launchApp();
        // Offline, the launcher shows dialog 503 with the no-connection message instead of
        // routing.
        assertTrue(launcher.dialogBuilder.isDialogShowing(503));
        assertEquals(launcher.getString(R.string.dialog_no_internet_connection_message), dialogMessage());

        // Retry while still offline checks the network again, keeps the dialog and starts nothing.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue("still offline, yet the dialog went", launcher.dialogBuilder.isDialogShowing(503));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        setOnline(true);
        // Once the network is back, the same Retry button routes to the offers screen.
        click(DialogInterface.BUTTON_POSITIVE);
        started(launcher, OFFERS);
        assertTrue(launcher.isFinishing());

        setOnline(false);
        FreewayLauncherActivity second = launchApp();
        assertTrue(second.dialogBuilder.isDialogShowing(503));
        // The negative button exits without starting anything.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void failedCatalogueIsRetriedOnceThenTheErrorOffersExit() throws Exception {
        // The catalogue failure is forced before sign-in, so it hits the launch's catalogue
        // request.
        server.forceStatus("catalog", 500);
        signedIn();
        FreewayLauncherActivity launcher = launchApp();
        // retryPending is still set while the server error dialog shows; its positive button is
        // hidden, which leaves exit as the only choice.
        assertTrue(launcher.retryPending);
        assertTrue(launcher.dialogBuilder.isDialogShowing(502));
        assertEquals(launcher.getString(R.string.dialog_server_error_message), dialogMessage());
        AlertDialog dialog = alertDialog();
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        // Exiting clears the pending retry.
        assertFalse(launcher.retryPending);
    }

    @Test
    public void forceUpgradeBlocksTheAppUntilUpgradeOrExit() throws Exception {
        signedIn();
        server.setMinAppVersion("2.1", null); // this version, 2.0, is too old: the launch's catalogue answers 308
        BaseFreewayApplication app = (BaseFreewayApplication) RuntimeEnvironment.getApplication();
        // Instead of routing on, the launcher starts itself again.
        Intent relaunch = started(launchApp(), FreewayLauncherActivity.class.getName());
        // With the server no longer demanding an upgrade, the dialog on the relaunch must come
        // from what the first launch stored.
        server.setMinAppVersion(null, null);

        FreewayLauncherActivity launcher = launch(relaunch);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertNotNull("not the upgrade dialog", dialog.findViewById(R.id.upgrade_button));
        // The upgrade dialog cannot be dismissed, so the app stays blocked until Upgrade or Exit
        // is pressed.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.upgrade_button).performClick();
        Intent store = shadowOf(launcher).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) store = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the store was not opened", store);
        // The store page is opened for the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());

        dialog.findViewById(R.id.exit_button).performClick();
        assertTrue(launcher.isFinishing());

        // Another version: the flag belonged to the old one and is dropped.
        prefs().put(PreferenceKey.OLD_APP_VERSION, "1.0", true);
        // With a stored old version of 1.0 that differs from the running one, the launch drops the
        // stored force-upgrade flag.
        launchApp();
        assertFalse(prefs().getBoolean(PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE, true));
    }

    @Test
    public void silentLogoutCodeIsExplainedOnTheNextLaunch() {
        BaseFreewayApplication app = (BaseFreewayApplication) RuntimeEnvironment.getApplication();
        // Logging out with code 1 stores that code, and the next launch explains it in dialog 505
        // with the invalid sandbox key message.
        app.logoutWithErrorCode(app, 1);
        FreewayLauncherActivity launcher = launchApp();
        assertTrue(launcher.dialogBuilder.isDialogShowing(505));
        assertEquals(launcher.getString(R.string.dialog_invalid_sandbox_key_message), dialogMessage());
        launcher = launchApp();
        // The stored code is used up by that launch, so a further launch shows no dialog.
        assertFalse("the same logout was explained again", launcher.dialogBuilder.isDialogShowing(505));

        // A code of 2 written directly to the preference selects the invalid access token message,
        // so the stored code alone picks the text.
        prefs().put(PreferenceKey.SILENT_LOGOUT_ERROR_CODE, 2, true);
        launcher = launchApp();
        assertTrue(launcher.dialogBuilder.isDialogShowing(505));
        assertEquals(launcher.getString(R.string.dialog_invalid_access_token_message), dialogMessage());
    }

    @Test
    public void notificationAndOfferLinkReachTheOffer() throws Exception {
        signedIn();
        // The link names offer 2; the launcher passes it on as campaignId 2 with the source
        // OFFER_LINK_NOTIFICATION, and the offers screen then opens that offer's page.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("freeway://offer/2"));
        Activity launcher = launch(link);
        Intent offers = started(launcher, OFFERS);
        assertEquals("OFFER_LINK_NOTIFICATION", offers.getStringExtra("from"));
        assertEquals(2, offers.getIntExtra("campaignId", 0));
        Activity category = launch(offers);
        Intent page = started(category, WebViewOfferActivity.class.getName());
        assertEquals(2, page.getIntExtra(WebViewOfferActivity.EXTRA_OFFER_ID, 0));

        // A notification reaches the launcher as its ordinary launch intent with extras, which are
        // passed on unchanged, including isReward.
        Intent notification = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("from", "NOTIFICATION").putExtra("campaignId", 3).putExtra("isReward", true);
        offers = started(launch(notification), OFFERS);
        assertEquals("NOTIFICATION", offers.getStringExtra("from"));
        assertEquals(3, offers.getIntExtra("campaignId", 0));
        assertTrue(offers.getBooleanExtra("isReward", false));

        // The same link reopened from recents still routes to the offers screen, but without its
        // source or campaign, so campaignId reads its default of 0.
        offers = started(launch(new Intent(link).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)), OFFERS);
        assertNull("a past link was opened again", offers.getStringExtra("from"));
        assertEquals(0, offers.getIntExtra("campaignId", 0));
    }
}
