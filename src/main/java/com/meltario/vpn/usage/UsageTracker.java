/*
 * Adds each report to a per-uid long in its own preferences file, keyed by the uid as text.
 */
package com.meltario.vpn.usage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the running total of bytes each uid has used through the VPN.
 */
public class UsageTracker {
    private final SharedPreferences totals;

    public UsageTracker(Context context) {
        totals = context.getSharedPreferences("vpn_usage_totals", Context.MODE_PRIVATE);
    }

    public synchronized void reportUsage(int uid, long bytes) {
        String key = String.valueOf(uid);
        // This is read, add, then write; synchronized keeps two reports on this instance from
        // losing one of the additions.
        totals.edit().putLong(key, totals.getLong(key, 0L) + bytes).apply();
    }
}
