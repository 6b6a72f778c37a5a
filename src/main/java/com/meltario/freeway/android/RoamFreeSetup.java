/*
 * When init is called, stores the roaming-enabled preference as true through the AppPreferences
 * object taken from the service locator.
 */
package com.meltario.freeway.android;

import com.common.core.di.ServiceLocator;

/**
 * RoamFree users are abroad by definition, so the brand starts with roaming on.
 */
class RoamFreeSetup {

    static void init() {
        AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
        preferences.put(AppPreferences.PreferenceKey.IS_ROAMING_ENABLED, true, true);
    }
}
