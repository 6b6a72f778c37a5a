/*
 * isActive checks only the two host properties, while stop clears all four, which changes every
 * later connection in the process that reads them.
 */
package com.meltario.freeway.android;

/**
 * The HTTP proxy of the app's own connections, kept in the JVM-wide proxy properties that
 * HttpURLConnection follows.
 */
public class ProxyManager {

    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    public boolean isActive() {
        return System.getProperty("http.proxyHost") != null || System.getProperty("https.proxyHost") != null;
    }

    public void stop() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }
}
