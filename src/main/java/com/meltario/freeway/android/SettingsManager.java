/*
 * Single shared instance that resets a fixed list of preference keys by writing null to each
 * through the AppPreferences taken from the service locator.
 */
package com.meltario.freeway.android;

import com.common.core.di.ServiceLocator;

/**
 * The choices a user makes in the app, kept in the preferences.
 */
public class SettingsManager {

    private static final SettingsManager instance = new SettingsManager();

    /**
     * reset touches only the keys listed here, so a new user setting has to be added to this array
     * or it survives a reset.
     */
    private static final AppPreferences.PreferenceKey[] SETTINGS = {AppPreferences.PreferenceKey.DEVICE_WIDE_VPN,
            AppPreferences.PreferenceKey.LOCATION_PREFERENCE, AppPreferences.PreferenceKey.SHOW_TURN_ACTIVE_OFFER_MSG};

    public static SettingsManager getInstance() {
        return instance;
    }

    /** Puts every setting back to its default, e.g. for a new user on this device. */
    public void reset() {
        AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
        for (AppPreferences.PreferenceKey key : SETTINGS) {
            preferences.put(key, null, true);
        }
    }
}
