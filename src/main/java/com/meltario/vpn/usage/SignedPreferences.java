/*
 * Process-wide singleton over a private preferences file. putLong stores each value beside a
 * key.sig entry, and getVerifiedLong recomputes the hash and returns 0 unless it matches. The
 * package name salts the hash, so a value written under one package does not verify under another.
 */
package com.meltario.vpn.usage;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.lib.util.HashUtils;

/**
 * Longs stored with a hash of key, value and package name; a value whose hash no longer matches
 * reads as 0.
 */
public class SignedPreferences {
    private static SignedPreferences instance;
    private final SharedPreferences preferences;
    private final String salt;

    private SignedPreferences(Context context) {
        preferences = context.getSharedPreferences("vpn_signed_usage", Context.MODE_PRIVATE);
        salt = context.getPackageName();
    }

    public static synchronized SignedPreferences getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an Activity passed in is
            // not held by the static instance.
            instance = new SignedPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public long getVerifiedLong(String key) {
        long value = preferences.getLong(key, 0L);
        String signature = preferences.getString(key + ".sig", null);
        return signature != null && signature.equals(sign(key, value)) ? value : 0L;
    }

    public void putLong(String key, long value) {
        // The value and its hash go in a single edit, so they are written together.
        preferences.edit().putLong(key, value).putString(key + ".sig", sign(key, value)).apply();
    }

    private String sign(String key, long value) {
        return HashUtils.hashString(salt + ":" + key + ":" + value);
    }
}
