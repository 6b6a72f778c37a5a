/*
 * Single shared instance around a concurrent map, so clear can be called from any thread;
 * UserSessionManager.tearDown calls it when asked to drop cached data.
 */
package com.meltario.freeway.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-user data kept in memory for the session; cleared when the user signs out.
 */
public class UserDataCache {

    private static final UserDataCache instance = new UserDataCache();

    private final Map<String, Object> data = new ConcurrentHashMap<>();

    public static UserDataCache getInstance() {
        return instance;
    }

    public void clear() {
        data.clear();
    }
}
