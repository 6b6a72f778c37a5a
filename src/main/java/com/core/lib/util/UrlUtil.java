/*
 * Extracts the path part of a URL, swallowing any parsing error.
 */
package com.core.lib.util;

import java.net.URI;

public class UrlUtil {

    /** The path of url ("/auth/verify"), or null when url is null or malformed. */
    public static String getPath(String url) {
        try {
            // A relative URL such as "stats/api" returns itself.
            return url == null ? null : new URI(url).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
