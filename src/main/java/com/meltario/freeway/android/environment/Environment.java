/*
 * Reads the same external-auth switch that makes AuthenticateActivity call externalAuthenticate.
 */
package com.meltario.freeway.android.environment;

import com.meltario.freeway.android.api.ApiConfig;

public class Environment {

    /** Users are known by the external service's GUID rather than their number. */
    public static boolean isGuidIdentityEnabled() {
        return ApiConfig.isExternalAuth();
    }
}
