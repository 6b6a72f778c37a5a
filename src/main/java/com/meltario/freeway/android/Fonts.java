/*
 * Creates the two typefaces once, when the class loads, and reads operator data from
 * TelephonyManager afresh on each call, caching nothing. Both operator methods give null when the
 * telephony service is missing.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The app's typefaces, and the name and codes of the network operator shown next to them.
 */
public final class Fonts {

    public static final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private Fonts() {
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /** {mcc, mnc}, e.g. "45201" gives {"452", "01"}; null when no operator is known. */
    public static String[] getMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // Fewer than four characters cannot split into a three-character mcc and a nonempty mnc,
        // so null; "4520" still passes and gives {"452", "0"}.
        if (TextUtils.isEmpty(operator) || operator.length() < 4) {
            return null;
        }
        return new String[]{operator.substring(0, 3), operator.substring(3)};
    }
}
