/*
 * Returns one random UUID token per install: the first call creates it and stores it in the
 * private fcm_token preferences, and later calls read the same value back until the app's data is
 * cleared.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;

import java.util.UUID;

/**
 * Registers this install for push messages. There is no push service here: the registration
 * token is made once on the device, kept in its own preferences and logged.
 */
public class FcmTokenService {

    private static final String logTag = LogTag.create(LogTag.Module.SPON_LIB, "FcmTokenService");

    public static String register(Context context) {
        SharedPreferences store = context.getSharedPreferences("fcm_token", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            // apply writes in the background; the token is already in hand, so the caller need not
            // wait for the write.
            store.edit().putString("token", token).apply();
        }
        Logger.debug(logTag, "push token registered: " + token);
        return token;
    }
}
