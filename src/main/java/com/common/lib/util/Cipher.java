/*
 * Returns the text unchanged; the Source argument does not affect the result.
 */
package com.common.lib.util;

/**
 * Hides the code's own strings (log tags) from a reader. The text is handed on as it is.
 */
public class Cipher {

    public enum Source {
        SPON_LIB
    }

    public static String encode(Source source, String text) {
        return text;
    }
}
