/*
 * Reads one setting, external authentication, and lets a JVM system property override the bundled
 * boolean resource.
 */
package com.meltario.freeway.android.api;

import com.common.core.app.CoreApplication;
import com.meltario.freeway.app.R;

/**
 * How the app talks to its server. With external authentication the number is checked by the
 * external service, which names the user by a GUID.
 */
public class ApiConfig {

    /** The system property "freeway.external_auth", else R.bool.external_auth. */
    public static boolean isExternalAuth() {
        String value = System.getProperty("freeway.external_auth");
        if (value != null) {
            // Any value other than "true", ignoring case, reads as false, so a property that is
            // set but misspelt still overrides the resource.
            return Boolean.parseBoolean(value);
        }
        return CoreApplication.getContext().getResources().getBoolean(R.bool.external_auth);
    }
}
