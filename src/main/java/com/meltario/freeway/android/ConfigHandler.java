/*
 * Stores the server time from a reply's serverTime field as CURRENT_SERVER_TIME, passing commit
 * straight through to the preference write.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.util.DateUtils;

import org.json.JSONObject;

/**
 * Takes the server settings out of a registration reply: the server time, which the
 * subscription checks measure against instead of the device clock.
 */
public class ConfigHandler {

    public void handle(JSONObject response, boolean commit) {
        String serverTime = response.optString("serverTime");
        if (TextUtils.isEmpty(serverTime)) {
            return;
        }
        long time = DateUtils.parseDateTime(serverTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true);
        // A missing or empty field returns early and a parse result of zero or less is dropped, so
        // the stored time only ever changes to a positive value.
        if (time > 0) {
            ServiceLocator.get(AppPreferences.class).put(AppPreferences.PreferenceKey.CURRENT_SERVER_TIME, time, commit);
        }
    }
}
