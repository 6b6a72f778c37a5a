/*
 * Supplies the client id by reading BrandConfig's build value through the application context on
 * each call, without caching.
 */
package com.meltario.freeway.android;

import com.common.core.app.CoreApplication;

/**
 * The app key sent to the server as "appKey": the value of this brand and build type.
 */
public final class ClientIdProvider {

    private ClientIdProvider() {
    }

    public static String getClientId() {
        return BrandConfig.getBuildValue(CoreApplication.getContext());
    }
}
