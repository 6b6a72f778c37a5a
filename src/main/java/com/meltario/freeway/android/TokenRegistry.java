/*
 * Single shared instance that stores one token under its lock. register logs only when a non-null
 * token differs from the one held, and it always overwrites, so passing null clears the token.
 */
package com.meltario.freeway.android;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;

/**
 * Holds the auth token the purchase backend logged in with, so later calls use the same one.
 */
public class TokenRegistry {

    private static final String logTag = LogTag.create(LogTag.Module.SPON_LIB, "TokenRegistry");
    private static final TokenRegistry instance = new TokenRegistry();
    private String token;

    public static TokenRegistry getInstance() {
        return instance;
    }

    public synchronized void register(String token) {
        if (token != null && !token.equals(this.token)) {
            Logger.debug(logTag, "token registered");
        }
        this.token = token;
    }
}
