/*
 * Hosts a series of full-screen fragments for the invitation flow. It starts with an intro page
 * when the stored user profile is empty and with the earn page otherwise. showPage first builds
 * the fragment into currentFragment, then either commits it at once if the activity is resumed, or
 * records the page type and back-stack flag so that onPostResume commits it later. This keeps
 * fragment transactions out of the window after onPause. Showing the all-set share page first
 * drops every earlier back-stack entry.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.core.lib.util.LogTag;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.SocialLoginManager;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.ui.fragments.AllSetShareFragment;
import com.meltario.freeway.android.ui.fragments.EarnFragment;
import com.meltario.freeway.android.ui.fragments.UserInfoFragment;
import com.meltario.freeway.android.ui.fragments.UserInfoIntroFragment;

public class FriendInvitationActivity extends UiState {
    private static final String logTag = LogTag.create(LogTag.Module.COMMON_UI, "FriendInvitationActivity");
    /**
     * The fragment from the most recent createFragment call; onPostResume commits this one, so a
     * later showPage while paused replaces what will be shown.
     */
    private Fragment currentFragment;
    /**
     * Starts true so the showPage calls from onCreate commit straight away; onPause clears it and
     * onPostResume sets it again.
     */
    private boolean resumed = true;
    /**
     * Non-null only between a showPage made while paused and the next onPostResume; if several
     * calls arrive while paused, only the last page type and flag are kept.
     */
    private NotificationModel.PageType pendingPage;
    private boolean pendingAddToBackStack = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TextUtils.isEmpty treats null and "" alike, so a missing profile also leads to the intro
        // page; neither first page goes on the back stack, so back from it finishes the activity.
        if (TextUtils.isEmpty(preferences.getString(AppPreferences.PreferenceKey.USER_PROFILE, true))) {
            showPage(NotificationModel.PageType.USER_INFO_INTRO, false);

        } else {
            showPage(NotificationModel.PageType.EARN_PAGE, false);

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        // A deferred page gets the same all-set back-stack clearing that a direct showPage call
        // would have applied.
        if (pendingPage != null && currentFragment != null) {
            // need to first clear backstack if there is any
            if (isAllSetPage(pendingPage)) {
                popAllBackStack();
            }
            showFragment(currentFragment, pendingAddToBackStack, pendingPage.toString());
        }
        // Cleared even when nothing was committed, so a stale request never replays on a later
        // resume.
        pendingPage = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }


    public void showPage(NotificationModel.PageType pageType, boolean addToBackStack) {
        // Built before the resumed check so a deferred page already has its fragment in
        // currentFragment; a page type the switch does not list leaves the previous fragment
        // there.
        createFragment(pageType);
        if (!resumed) {
            // should wait for it to resume first before committing fragment
            pendingPage = pageType;
            pendingAddToBackStack = addToBackStack;
        } else {
            if (isAllSetPage(pageType)) {
                // need to first clear backstack
                popAllBackStack();
            }
            showFragment(currentFragment, addToBackStack, pageType.toString());
        }


    }

    private boolean isAllSetPage(NotificationModel.PageType pageType) {
        return pageType == NotificationModel.PageType.ALL_SET_SHARE_PAGE;
    }

    private void createFragment(NotificationModel.PageType pageType) {

        // KEEP_SHARING_SHARE_PAGE reuses AllSetShareFragment with a "key_keep_sharing" true
        // argument, but isAllSetPage does not match it, so that page keeps the back stack.
        switch (pageType) {
            case EARN_PAGE:
                currentFragment = new EarnFragment();
                break;
            case USER_INFO:
                currentFragment = new UserInfoFragment();
                break;
            case USER_INFO_INTRO:
                currentFragment = new UserInfoIntroFragment();
                break;
            case ALL_SET_SHARE_PAGE:
                currentFragment = new AllSetShareFragment();
                break;
            case KEEP_SHARING_SHARE_PAGE:
                currentFragment = new AllSetShareFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_keep_sharing", true);
                currentFragment.setArguments(bundle);
                break;


        }
    }

    private void popAllBackStack() {
        // popBackStackImmediate removes an entry synchronously so the count falls each turn; the
        // queued popBackStack would leave the count unchanged inside this loop and never end it.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack, String fragmentTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever is in the window's content view, so the activity needs no layout of
        // its own; the tag is only the back-stack entry name.
        transaction.replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(fragmentTag);
        }
        transaction.commit();
    }


    @Override
    public void onBackPressed() {
        // The queued popBackStack is enough here since nothing reads the count afterwards.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with the login request code are passed to SocialLoginManager;
        // cancelled or failed results and any other code stop here after the superclass call.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // login callback request code
                case 64206:
                    SocialLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
