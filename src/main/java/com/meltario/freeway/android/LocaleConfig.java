/*
 * Answers from the build's brand alone; it keeps no state and reads no stored preference.
 */
package com.meltario.freeway.android;

/**
 * Whether the app is shown in a language of its own choosing (the user's stored one, or the
 * brand's): only the Vietnamese brands ship a second language.
 */
public final class LocaleConfig {

    private LocaleConfig() {
    }

    public static boolean isSupported() {
        return BrandConfig.isVietnamMainBrand() || BrandConfig.isVietnamDataBrand();
    }
}
