/*
 * Single shared instance; onActivityResult ignores the request and result codes and stores the
 * "profile" string extra as USER_PROFILE.
 */
package com.meltario.freeway.android;

import android.content.Intent;
import android.text.TextUtils;

import com.common.core.di.ServiceLocator;

/**
 * Takes the result of a social sign-in: the profile it returns (extra "profile", JSON) becomes the
 * user's stored profile.
 */
public class SocialLoginManager {

    private static final SocialLoginManager instance = new SocialLoginManager();

    public static SocialLoginManager getInstance() {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String profile = data != null ? data.getStringExtra("profile") : null;
        // A null intent, a missing extra or an empty string leaves the stored profile as it was.
        if (!TextUtils.isEmpty(profile)) {
            ServiceLocator.get(AppPreferences.class).put(AppPreferences.PreferenceKey.USER_PROFILE, profile, true);
        }
    }
}
