/*
 * Builds module-prefixed log tags and shortens tags that are too long.
 */
package com.core.lib.util;

/**
 * Log tags: the module's three-letter code, a colon and the name.
 */
public final class LogTag {

    public enum Module {
        SPON_LIB("SPL"), COMMON_UI("CUI"), VPN_LIB("VPN"), SDK_LIB("SDK");

        final String code;

        Module(String code) {
            this.code = code;
        }
    }

    private static final int MAX_LENGTH = 23;

    private LogTag() {
    }

    public static String create(Module module, String name) {
        return module.code + ":" + name;
    }

    public static boolean isValid(String tag) {
        return tag != null && !tag.isEmpty();
    }

    /** Shortens a tag to Android's limit, keeping its first keep characters and its end. */
    public static String truncate(String tag, int keep) {
        if (tag.length() <= MAX_LENGTH) {
            return tag;
        }
        // Example: "SPL:ActivityLifecycleTracker" (28 chars) with keep 4 gives "SPL:" plus its
        // last 19 chars, "SPL:ityLifecycleTracker"; keep must lie between 0 and 23.
        return tag.substring(0, keep) + tag.substring(tag.length() - (MAX_LENGTH - keep));
    }
}
