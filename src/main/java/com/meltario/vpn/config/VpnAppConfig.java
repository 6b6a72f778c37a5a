/*
 * Static app-level VPN settings: a stored uid and a clear call that wipes the signed-in user
 * through VpnSession, but only when asked to.
 */
package com.meltario.vpn.config;

import android.content.Context;

import com.meltario.vpn.session.VpnSession;

/**
 * The app as the VPN SDK knows it: its own uid, and the signed-in user that clear forgets.
 */
public final class VpnAppConfig {

    /**
     * Stays -1 until setAppUid is called.
     */
    private static int appUid = -1;

    private VpnAppConfig() {
    }

    public static void setAppUid(int uid) {
        appUid = uid;
    }

    /** With clearUser the VPN session's user id and auth token are dropped from the SDK. */
    public static void clear(Context context, boolean clearUser) {
        // Both setters also write null into the SDK preferences, so the user stays cleared for
        // later restores too.
        if (clearUser) {
            VpnSession.setUserId(null);
            VpnSession.setAuthToken(null);
        }
    }
}
