/*
 * Drives the friend invitation screen the way a user reaches it, from the invite banner on the
 * offers screen, and checks which fragment fills the content area at each step. A @Before hook
 * sets the static brand to MELTARIO and initializes BranchManager from the ServiceLocator again,
 * and an @After hook sets the brand back. open launches the offers screen by its intent action,
 * clicks the banner container and launches whatever activity that click recorded. Preferences
 * written through prefs() carry state from one open to the next within a test, so the profile
 * saved on the first pass decides the page shown on the second.
 */
package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.ui.fragments.AllSetShareFragment;
import com.meltario.freeway.android.ui.fragments.EarnFragment;
import com.meltario.freeway.android.ui.fragments.UserInfoFragment;
import com.meltario.freeway.android.ui.fragments.UserInfoIntroFragment;
import com.meltario.freeway.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friend invitation pages: intro, profile, all set / keep sharing, earn; the social sign-in result. */
@RunWith(RobolectricTestRunner.class)
public class FriendInvitationTest extends AppTestSupport {

    /** Branch runs only for the default brand, fixed before the app starts: the service's start hook runs again for it. */
    @Before
    public void defaultBrand() {
        BrandConfig.brand = BrandConfig.Brand.MELTARIO;
        ServiceLocator.get(BranchManager.class).initialize();
    }

    @After
    public void resetBrand() {
        // The brand is a static field that every test in the process shares, so leaving MELTARIO
        // set would change how later tests start.
        BrandConfig.brand = BrandConfig.Brand.ZRONET;
    }

    /** As the user opens the pages: the invite banner on the offers screen. */
    private static FriendInvitationActivity open() {
        // The screen is launched by its action string, so the manifest's intent filter must
        // resolve it; checking the banner text first confirms the banner is showing before it is
        // clicked.
        CategoryActivity offers = launch(new Intent("com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet"));
        assertEquals(offers.getString(R.string.invite_banner), text(offers, R.id.invite_banner));
        // The click goes to the banner's container rather than to its text view, and
        // getNextStartedActivity takes the intent that this click recorded so that launch can
        // start it.
        offers.findViewById(R.id.upper_view_pager_container).performClick();
        return launch(shadowOf(offers).getNextStartedActivity());
    }

    /**
     * Each invitation page is placed in android.R.id.content, so the fragment found there is the
     * page on screen.
     */
    private static Fragment page(FriendInvitationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void invitationPagesInOrder() throws Exception {
        // The customer id C7 must appear later in the share link.
        prefs().put(PreferenceKey.APP_CUSTOMER_ID, "C7", true);
        FriendInvitationActivity invite = open();
        assertTrue(page(invite) instanceof UserInfoIntroFragment);

        invite.findViewById(R.id.get_started_button).performClick();
        settle();
        assertTrue(page(invite) instanceof UserInfoFragment);
        // One back stack entry means the profile form was pushed on top of the intro page rather
        // than replacing it.
        assertEquals(1, invite.getSupportFragmentManager().getBackStackEntryCount());

        invite.findViewById(R.id.continue_button).performClick();
        settle();
        // With an empty name field, Continue must leave the profile form on screen.
        assertTrue("an empty name was accepted", page(invite) instanceof UserInfoFragment);

        ((EditText) invite.findViewById(R.id.user_name)).setText(" Ann ");
        invite.findViewById(R.id.continue_button).performClick();
        settle();
        // The padded input " Ann " is stored trimmed, as the name field of a JSON profile under
        // USER_PROFILE.
        assertEquals("Ann", new JSONObject(prefs().getString(PreferenceKey.USER_PROFILE, true)).getString("name"));
        assertTrue(page(invite) instanceof AllSetShareFragment);
        // The back stack is emptied on reaching All set, so Back below finishes the activity
        // instead of returning to the profile form.
        assertEquals(0, invite.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(invite.getString(R.string.invite_all_set), text(invite, R.id.share_heading));
        assertTrue(text(invite, R.id.share_link).contains("C7"));
        invite.onBackPressed();
        assertTrue(invite.isFinishing());

        // With a profile the screen opens on the Earn page; Invite friends leads to Keep sharing, Back returns.
        invite = open();
        // The profile saved above now exists, so the second open goes straight to Earn, which
        // shows zero earned credits.
        assertTrue(page(invite) instanceof EarnFragment);
        assertEquals(invite.getString(R.string.invite_earned_credits, "0"), text(invite, R.id.earned_credits));
        invite.findViewById(R.id.invite_button).performClick();
        settle();
        assertEquals(invite.getString(R.string.invite_keep_sharing), text(invite, R.id.share_heading));
        // Keep sharing was pushed over Earn, so Back pops it and the activity stays open.
        invite.onBackPressed();
        settle();
        assertTrue(page(invite) instanceof EarnFragment);
        assertFalse(invite.isFinishing());
    }

    @Test
    public void socialSignInResultBecomesTheProfile() {
        FriendInvitationActivity invite = open();
        Intent result = new Intent().putExtra("profile", "{\"name\":\"Bo\"}");
        // A cancelled result is ignored even though it carries a profile extra; only RESULT_OK
        // stores the extra's JSON string, exactly as it was given.
        shadowOf(invite).callOnActivityResult(64206, Activity.RESULT_CANCELED, result);
        assertNull(prefs().getString(PreferenceKey.USER_PROFILE, true));
        shadowOf(invite).callOnActivityResult(64206, Activity.RESULT_OK, result);
        assertEquals("{\"name\":\"Bo\"}", prefs().getString(PreferenceKey.USER_PROFILE, true));
    }
}
