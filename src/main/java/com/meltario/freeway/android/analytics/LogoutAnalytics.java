/*
 * Builds a one-entry params map holding the reason's enum name and posts it through
 * AnalyticsEvent.post with no target; a null reason throws NullPointerException.
 */
package com.meltario.freeway.android.analytics;

import java.util.Collections;

/**
 * Sends a "LOGOUT" analytics event with the reason the user was signed out.
 */
public final class LogoutAnalytics {

    private LogoutAnalytics() {
    }

    public static void trackLogout(AnalyticsEvent.LogoutReason reason) {
        AnalyticsEvent.post("LOGOUT", Collections.singletonMap("reason", reason.name()), null);
    }
}
