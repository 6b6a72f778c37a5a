/*
 * Upper-cases text with Locale.US, so the result does not change with the device's language.
 */
package com.meltario.freeway.android.text;

import java.util.Locale;

public class CaseConverter {

    public enum Mode {
        UPPER_CASE
    }

    /** A null text gives "". */
    public static String convert(String text, Mode mode) {
        return text == null ? "" : text.toUpperCase(Locale.US);
    }
}
