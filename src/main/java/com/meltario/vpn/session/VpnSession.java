/*
 * Static setters that keep the user id and auth token in three places at once: the volatile fields
 * in Settings, the uid in EligibilityManager (id only) and the SDK preferences. restore copies
 * them back from the preferences at service start.
 */
package com.meltario.vpn.session;

import com.common.core.app.CoreApplication;
import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.base.SdkPreferences;
import com.meltario.vpn.settings.Settings;

/**
 * The signed-in user as the VPN SDK knows it; kept in the SDK preferences so a later VPN start
 * can restore it.
 */
public class VpnSession {

    public static void setUserId(String userId) {
        Settings.userId = userId;
        EligibilityManager.uid = userId;
        new SdkPreferences(CoreApplication.getContext()).putString(SdkPreferences.Key.USER_ID, userId);
    }

    public static void setAuthToken(String authToken) {
        Settings.authToken = authToken;
        new SdkPreferences(CoreApplication.getContext()).putString(SdkPreferences.Key.AUTH_TOKEN, authToken);
    }

    /** Loads the stored user into the settings when none is set yet. */
    public static void restore(SdkPreferences preferences) {
        // Values already set in memory win over stored ones, so a restore after setUserId does not
        // roll back to an older id.
        if (Settings.userId == null) {
            Settings.userId = preferences.getString(SdkPreferences.Key.USER_ID);
            EligibilityManager.uid = Settings.userId;
        }
        // The token is restored separately, so a stored token can fill in even when an id is
        // already set.
        if (Settings.authToken == null) {
            Settings.authToken = preferences.getString(SdkPreferences.Key.AUTH_TOKEN);
        }
    }
}
