/*
 * Drives the referral flow end to end under Robolectric. Each test switches to the brand that runs
 * Branch and reruns the manager's start hook. It then either registers through the real screens or
 * seeds preferences directly, launches the app, and checks what the launch leaves behind in
 * preferences, recorded analytics, dialogs and notifications. Credit tests add credits with
 * a.a.b.e.addCredits before a launch, and that launch redeems them. One credit test forces the
 * backend top-up to fail, and another marks the process as cached so the reward arrives as a
 * notification. The pruning test seeds a history and a launch counter, then launches twice to
 * cross the ten-day mark.
 */
package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.app.R;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Referral: Branch session and identity, the share link, credits turned into a data top-up, history pruning. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest extends AppTestSupport {

    private static final String NUMBER = "912345678";
    /**
     * One day in milliseconds, 86,400,000. The pruning test casts multiples of it to int; ten days
     * is 864,000,000, which still fits.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private BranchManager branch;

    /** Branch runs only for the default brand, fixed before the app starts: the service's start hook runs again for it. */
    @Before
    public void defaultBrand() {
        BrandConfig.brand = BrandConfig.Brand.MELTARIO;
        branch = ServiceLocator.get(BranchManager.class);
        branch.initialize();
    }

    @After
    public void resetBrand() {
        // BrandConfig.brand is set through the class and is not reset by the runner, so it is put
        // back to ZRONET for the tests that follow.
        BrandConfig.brand = BrandConfig.Brand.ZRONET;
    }

    /** Number entry and SMS code from the launch, as a new user does. */
    private void register() {
        Activity launcher = launchApp();
        // The launcher starts the auth screen. Robolectric only records that intent, so launch
        // builds the screen from it.
        Activity auth = launch(shadowOf(launcher).getNextStartedActivity());
        ((EditText) auth.findViewById(R.id.country_code_edit_text)).setText("+84");
        ((EditText) auth.findViewById(R.id.phone_number_edit_text)).setText(NUMBER);
        auth.findViewById(R.id.btn_next).performClick();
        // Lets the number request be answered; otherwise the code screen has not been started yet
        // and getNextStartedActivity returns nothing to launch.
        settle();
        Activity code = launch(shadowOf(auth).getNextStartedActivity());
        // Each of the four boxes gets one character of the code the server issued for NUMBER, in
        // order. For a code "4821", box 1 gets "4" and box 4 gets "1".
        int[] ids = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) code.findViewById(ids[i])).setText(server.codeFor(NUMBER).substring(i, i + 1));
        }
        code.findViewById(R.id.btn_submit).performClick();
        settle();
        assertTrue(AppUtils.isLoggedIn());
    }

    /** The share page as the invitation screen opens it (Earn page, Invite friends); returns the link it shows. */
    private static String shareLink() {
        // Opens FriendInvitationActivity directly with an explicit intent, skipping the Earn page
        // that would normally lead to it.
        FragmentActivity invite = launch(new Intent(RuntimeEnvironment.getApplication(), FriendInvitationActivity.class));
        invite.findViewById(R.id.invite_button).performClick();
        settle();
        // Read after settle, because the link is only filled in once the invite button's work has
        // finished.
        return ((TextView) invite.findViewById(R.id.share_link)).getText().toString();
    }

    @Test
    public void launchStartsTheSessionAndRegistrationSetsTheIdentity() {
        register();
        assertTrue("the launch started no Branch session", a.a.b.e.a().g().has("+is_first_session"));
        assertTrue(prefs().getBoolean(PreferenceKey.BRANCH_REGISTER_EVENT_SENT, true));
        assertTrue(branch.hasIdentity());
        assertTrue(a.a.b.e.a().identity().startsWith("FREEWAY_REGISRATION_"));
    }

    @Test
    public void shareLinkIsGeneratedThenServedFromCache() throws Exception {
        // Profile, number and customer id are seeded instead of registering. The customer id C1
        // ends up both in the link and in the cache key ALL_SET_SHARE_PAGE_C1.
        prefs().put(PreferenceKey.USER_PROFILE, "{\"name\":\"Ann\"}", true);
        prefs().put(PreferenceKey.PHONE_NUMBER, NUMBER, true);
        prefs().put(PreferenceKey.APP_CUSTOMER_ID, "C1", true);
        branch.setIdentity("ann");

        String link = shareLink();
        assertTrue(link, link.startsWith("https://links.example/r/") && link.contains("referrer=ann") && link.contains("C1"));
        // BRANCH_URLS holds a JSON object that maps the page name plus the customer id to the
        // link.
        assertEquals(link, new JSONObject(prefs().getString(PreferenceKey.BRANCH_URLS, true)).getString("ALL_SET_SHARE_PAGE_C1"));

        // A link made now would name the new identity: the cached one is served instead.
        branch.setIdentity("bob");
        assertEquals(link, shareLink());

        // A new referral key drops the cached links.
        prefs().put(PreferenceKey.APP_CUSTOMER_ID, "C2", true);
        // With the customer id changed to C2, the key ALL_SET_SHARE_PAGE_C2 misses the cache, so a
        // new link is made with the current identity bob.
        String second = shareLink();
        assertTrue(second, second.contains("referrer=bob") && second.contains("C2"));
        JSONObject stored = new JSONObject(prefs().getString(PreferenceKey.BRANCH_URLS, true));
        // Exactly one entry remains, which shows the C1 link was removed rather than kept next to
        // the new one.
        assertEquals(1, stored.length());
        assertEquals(second, stored.getString("ALL_SET_SHARE_PAGE_C2"));
    }

    @Test
    public void creditsAreRedeemedIntoATopUpWithBalanceAndRewardDialog() throws Exception {
        register();
        a.a.b.e.addCredits(5);

        launchApp();

        // BALANCE is stored as a string of bytes. Five credits give 5 × 1024 × 1024 = 5,242,880.
        assertEquals(String.valueOf(5L * 1024 * 1024), prefs().getString(PreferenceKey.BALANCE, true));
        assertEquals(0, prefs().getInt(PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true));
        JSONArray history = branch.getRedeemedHistory();
        assertEquals(1, history.length());
        assertEquals(5, history.getJSONObject(0).getInt("dataEarned"));
        // The persisted history is the same JSON text as the list the manager returns.
        assertEquals(history.toString(), prefs().getString(PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, true));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.earn_reward_on_share_completion_message, 5), dialogMessage());

        JSONObject earned = null;
        // The loop keeps overwriting earned, so if several CREDITS_EARNED events were posted, the
        // last one's params are the ones checked.
        for (JSONObject event : server.recorded("analytics")) {
            if ("CREDITS_EARNED".equals(event.optString("event"))) earned = event.getJSONObject("params");
        }
        assertNotNull("CREDITS_EARNED not reported", earned);
        assertEquals(5, earned.getInt("totalAmount"));
        assertEquals(0, a.a.b.e.a().f());
    }

    @Test
    public void rewardWhileInTheBackgroundIsPostedAsANotification() {
        register();
        a.a.b.e.addCredits(2);
        // Reports the app's own process as IMPORTANCE_CACHED, so when the launch redeems the
        // credits the app sees itself as being in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        launchApp();

        assertEquals(String.valueOf(2L * 1024 * 1024), prefs().getString(PreferenceKey.BALANCE, true));
        String message = RuntimeEnvironment.getApplication().getString(R.string.earn_reward_on_share_completion_message, 2);
        // Checked as not equal rather than null, because a dialog left over from earlier may still
        // be present; only one showing this reward text is ruled out.
        assertNotEquals("the reward dialog was shown in the background", message, dialogMessage());
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(527);
        assertNotNull("no reward notification", notification);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_fisrt_time_register_bonus_message_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent is resolved against the package manager, so the notification must point
        // at an activity the manifest declares.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertNotNull("the notification opens nothing", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0));
    }

    @Test
    public void failedTopUpKeepsTheCreditsPendingUntilTheNextLaunch() {
        register();
        a.a.b.e.addCredits(3);
        // Every top-up request now answers 503. Setting status 0 afterwards lifts this, as the
        // second launch's success shows.
        server.forceStatus("rewards/topup", 503);

        launchApp();
        assertEquals(3, prefs().getInt(PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true));
        // A redeem that never succeeds leaves the history null, not an empty array.
        assertNull(branch.getRedeemedHistory());
        assertNotEquals(String.valueOf(3L * 1024 * 1024), prefs().getString(PreferenceKey.BALANCE, true));

        server.forceStatus("rewards/topup", 0);
        launchApp();
        // The three credits kept pending are redeemed by the next launch, giving 3 × 1024 × 1024
        // bytes.
        assertEquals(String.valueOf(3L * 1024 * 1024), prefs().getString(PreferenceKey.BALANCE, true));
        assertEquals(0, prefs().getInt(PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true));
        assertEquals(1, branch.getRedeemedHistory().length());
    }

    @Test
    public void redeemedHistoryIsPrunedAfterTenDays() throws Exception {
        long now = System.currentTimeMillis();
        // The seeded history holds one entry eleven days old and one two days old, both from
        // branch_io.
        JSONObject recent = new JSONObject().put("source", "branch_io").put("redeemedTime", now - 2 * DAY).put("dataEarned", 4);
        JSONArray history = new JSONArray().put(new JSONObject().put("source", "branch_io").put("redeemedTime", now - 11 * DAY)
                .put("dataEarned", 7)).put(recent);
        prefs().put(PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, history.toString(), true);
        // Launches so far have counted ten days less twelve hours; each launch counts six.
        prefs().put(PreferenceKey.KEEP_BRANCH_HISTORY_TIME, (int) (10 * DAY - DAY / 2), true);
        branch.initialize();

        launchApp();
        // The first launch adds six hours: 820,800,000 + 21,600,000 = 842,400,000 ms, still under
        // ten days, so both entries stay.
        assertEquals(2, branch.getRedeemedHistory().length());
        assertEquals((int) (10 * DAY - DAY / 4), prefs().getInt(PreferenceKey.KEEP_BRANCH_HISTORY_TIME, true));

        launchApp();
        // The second launch reaches 864,000,000 ms, exactly ten days. The counter drops to 0 and
        // the eleven-day entry is pruned.
        assertEquals(0, prefs().getInt(PreferenceKey.KEEP_BRANCH_HISTORY_TIME, true));
        String kept = new JSONArray().put(recent).toString();
        // Comparing the JSON text checks that the surviving entry is unchanged and is the only one
        // left.
        assertEquals(kept, branch.getRedeemedHistory().toString());
        assertEquals(kept, prefs().getString(PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, true));
    }
}
