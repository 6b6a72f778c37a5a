/*
 * Picks the app's brand once, in a static block, and derives per-brand settings from it. These
 * settings are a decoded build value chosen by brand and a development flag read from resources, a
 * home link, an analytics account pair, country-based number auto-detection and several yes/no
 * brand checks. The brand field and the cached build type are static state shared by all callers.
 * Once buildType has been set from the first non-null context it is not read again. getBuildValue
 * therefore returns null until some call has supplied a context.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.common.core.app.CoreApplication;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.base.R;

public class BrandConfig {

    /**
     * Public and not final, so code outside this class can reassign it after the static block;
     * every check below reads this field, some of them through getBrand().
     */
    public static Brand brand = Brand.MELTARIO;
    /**
     * Null until resolveBuildBrand is given a non-null context; after that it stays DEV or PROD
     * for the life of the process.
     */
    private static BuildType buildType = null;
    private static final String logTag = LogTag.create(LogTag.Module.SPON_LIB, BrandConfig.class
            .getSimpleName());

    /**
     * Encoded values per brand and build type.
     */
    public enum BuildBrand {
        FREEWAYDEV("185f156c37385a422c5b2c1e55560a272136554f6d542b19095f11266a255140"),
        FREEWAY("185f156c37385a422c5b2c1e55560a272136554f6d542b19095f1126"),
        MOBIFONEGODEV("0d5d0b6c272e5918355b6b10145211242b2f51512c1b21180d"),
        MOBIFONEGO("0d5d0b6c272e5918355b6b10145211242b2f51512c"),
        ROAMFREEDEV("0b5856212b2c1a452e5437095562172329074653261b21180d"),
        ROAMFREE("0b5856212b2c1a452e543709556217232907465326"),
        ZRONETDEV("1c5856212b2c1a4c315a2b180f1e1c2732"),
        ZRONET("1c5856212b2c1a4c315a2b180f"),
        VODACOM_DATAPASS_DEV("015156212b6f425927542612161e1c233020445730466b191e46"),
        VODACOM_DATAPASS("015156212b6f425927542612161e1c23302044573046"),
        MYDATADEV("185f156c322851423750295316491c2330201a522643"),
        MYDATA("185f156c322851423750295316491c233020");

        private String value;

        /**
         * The encoded string is turned into the held value once, when the enum class is first
         * used, so getValue does no decoding of its own.
         */
        BuildBrand(String encoded) {
            value = AppUtils.decode(encoded);
        }

        public String getValue() {
            return value;
        }
    }

    public enum Brand {
        /**
         * getBrandName returns the constant's name(), such as MELTARIO, not the display name given
         * here.
         */
        MELTARIO("Lighthouse"),
        MOBIFONEGO("Riverway"),
        ZRONET("Bluefield"),
        ROAMFREE("Skylane"),
        VODACOM_DATAPASS("Harborline"),
        MYDATA("Greenleaf");

        String displayName;

        Brand(String name) {
            this.displayName = name;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    static {
        // The first brand whose name (display name for VODACOM_DATAPASS) equals "zronet" ignoring
        // case is chosen. With these names only ZRONET matches, so brand starts as ZRONET, not
        // MELTARIO.
        if (Brand.MOBIFONEGO.name().equalsIgnoreCase("zronet")) {
            brand = Brand.MOBIFONEGO;
        } else if (Brand.ROAMFREE.name().equalsIgnoreCase("zronet")) {
            brand = Brand.ROAMFREE;
        } else if (Brand.ZRONET.name().equalsIgnoreCase("zronet")) {
            brand = Brand.ZRONET;
        } else if (Brand.VODACOM_DATAPASS.getDisplayName().equalsIgnoreCase("zronet")) {
            brand = Brand.VODACOM_DATAPASS;
        } else if (Brand.MYDATA.name().equalsIgnoreCase("zronet")) {
            brand = Brand.MYDATA;
        }
    }

    public static Brand getBrand() {
        return brand;
    }

    /**
     * Maps the current brand and the cached build type to one of the twelve BuildBrand constants,
     * or returns null while the build type is still unknown.
     */
    private static BuildBrand resolveBuildBrand(Context context) {
        boolean isDevelopment = false;
        // The resource is read only while buildType is unset, so a later call with another context
        // keeps the first answer.
        if (context != null && buildType == null) {
            isDevelopment = context.getResources().getBoolean(R.bool.is_development);
            buildType = isDevelopment ? BuildType.DEV : BuildType.PROD;
        }
        BuildBrand buildBrand = null;
        if (buildType != null) {
            // For example, brand ZRONET with is_development true gives ZRONETDEV, and with false
            // gives ZRONET.
            switch (getBrand()) {
                case MOBIFONEGO:
                    buildBrand = buildType == BuildType.DEV ? BuildBrand.MOBIFONEGODEV : BuildBrand.MOBIFONEGO;
                    break;

                case ZRONET:
                    buildBrand = buildType == BuildType.DEV ? BuildBrand.ZRONETDEV : BuildBrand.ZRONET;
                    break;

                case ROAMFREE:
                    buildBrand = buildType == BuildType.DEV ? BuildBrand.ROAMFREEDEV : BuildBrand.ROAMFREE;
                    break;

                case VODACOM_DATAPASS:
                    buildBrand = buildType == BuildType.DEV ? BuildBrand.VODACOM_DATAPASS_DEV : BuildBrand.VODACOM_DATAPASS;
                    break;

                case MYDATA:
                    buildBrand = buildType == BuildType.DEV ? BuildBrand.MYDATADEV : BuildBrand.MYDATA;
                    break;

                // MELTARIO falls here and gets the FREEWAY pair.
                default:
                    buildBrand = buildType == BuildType.DEV ? BuildBrand.FREEWAYDEV : BuildBrand.FREEWAY;
                    break;
            }
        }
        Logger.debug(logTag, "Brand Name: " + getBrand() + " , Build Type: " + buildType + " ," +
                " Build Name: " + buildBrand + " , isDevelopment: " + isDevelopment);
        return buildBrand;

    }

    /**
     * Fetch the value of the corresponding {@link BuildBrand}
     * based on brand and development settings
     *
     * @param context Context instance
     * @return the decoded value, or null if the build type is unknown
     */
    public static String getBuildValue(Context context) {
        // Passing null before any call has passed a context yields null here rather than a value.
        BuildBrand buildBrand = resolveBuildBrand(context);
        return (buildBrand != null) ? buildBrand.getValue() : null;

    }

    public static String getClientId(AppPreferences preferences) {

        return ClientIdProvider.getClientId();
    }

    private static enum BuildType {
        DEV, PROD
    }

    /**
     * Each brand check is an exact enum comparison against the current brand field, so it follows
     * any later reassignment of brand.
     */
    public static boolean isPhilippinesBrand() {
        return brand == Brand.ROAMFREE;
    }

    public static boolean isVietnamMainBrand() {
        return brand == Brand.MOBIFONEGO;
    }

    public static boolean isVietnamDataBrand() {
        return brand == Brand.MYDATA;
    }

    public static boolean isSouthAfricaBrand() {
        return brand == Brand.VODACOM_DATAPASS;
    }

    /**
     * MyData signs the device in first and registers the phone number afterwards.
     */
    public static boolean isPhoneRegistrationRequired() {
        return isVietnamDataBrand();
    }

    /**
     * The Vietnamese brands sell data packs billed by the operator.
     */
    public static boolean isOperatorBillingEnabled() {
        // True for MOBIFONEGO or MYDATA and false for the other four brands.
        return isVietnamMainBrand() || isVietnamDataBrand();
    }

    public static String getBrandName(Context context) {
        return getBrand().name();
    }

    /**
     * MELTARIO always auto-detects. Other brands do so only when the ISO code matches their
     * country, ignoring case; a null code gives false.
     */
    public static boolean shouldAutoDetectNumber(String isoCode) {
        Brand brandName = getBrand();
        Logger.debug(logTag, "shouldCheckAutoDetectNumber => Brand Name" +
                " : " +
                brandName + ",isoCode : " + isoCode);

        // Starts true, so a brand that reaches the empty MELTARIO/default branch auto-detects
        // whatever isoCode is.
        boolean autoDetect = true;

        // For example, MYDATA with "vn" gives true, while ZRONET with "VN" gives false, because
        // only "GH" matches that brand.
        switch (brandName) {
            case MOBIFONEGO:
            case MYDATA:
                autoDetect = "VN".equalsIgnoreCase(isoCode);
                break;
            case ZRONET:
                autoDetect = "GH".equalsIgnoreCase(isoCode);
                break;
            case ROAMFREE:
                autoDetect = "PH".equalsIgnoreCase(isoCode);
                break;
            case VODACOM_DATAPASS:
                autoDetect = "ZA".equalsIgnoreCase(isoCode);
                break;
            case MELTARIO:
            default:
                break;
        }

        return autoDetect;
    }

    public static boolean isNotVietnamMainBrand() {
        // Starts true and only MOBIFONEGO clears it, so the result equals the negation of
        // isVietnamMainBrand().
        boolean value = true;
        switch (getBrand()) {
            case MOBIFONEGO:
                value = false;
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * True only for MELTARIO.
     */
    public static boolean isDefaultBrand() {
        // The switch lists the non-default brands, so a brand constant without a case here falls
        // to default and keeps true.
        boolean value = true;

        switch (getBrand()) {
            case MOBIFONEGO:
            case ZRONET:
            case ROAMFREE:
            case VODACOM_DATAPASS:
            case MYDATA:
                value = false;
                break;

            default:
                break;
        }

        return value;
    }

    public static String getHomeUrl() {
        // Each of the six Brand constants has its own case, so with these constants the result is
        // never null; a null brand field would throw in the switch instead.
        String url = null;
        switch (getBrand()) {
            case MOBIFONEGO:
                url = "https://links.example/home-1";
                break;

            case ZRONET:
                url = "https://links.example/home-2";
                break;

            case ROAMFREE:
                url = "https://links.example/home-3";
                break;

            case VODACOM_DATAPASS:
                url = "https://links.example/home-4";
                break;

            case MYDATA:
                url = "https://links.example/home-5";
                break;

            case MELTARIO:
                url = "https://links.example/home-6";
        }
        return url;
    }

    /**
     * Initializes analytics with the credentials of the current brand and
     * registers with the {@link FcmTokenService}.
     */
    public static void initAnalytics(AppPreferences preferences) {
        String accountId = null;
        String accountToken = null;

        // Each brand has its own account pair; MELTARIO and any brand without a case share the
        // last one.
        switch (getBrand()) {
            case MOBIFONEGO:
                accountId = "CLEVERTAP_ACCOUNT_ID_1";
                accountToken = "CLEVERTAP_TOKEN_1";
                break;

            case ZRONET:
                accountId = "CLEVERTAP_ACCOUNT_ID_2";
                accountToken = "CLEVERTAP_TOKEN_2";
                break;

            case ROAMFREE:
                accountId = "CLEVERTAP_ACCOUNT_ID_3";
                accountToken = "CLEVERTAP_TOKEN_3";
                break;

            case VODACOM_DATAPASS:
                accountId = "CLEVERTAP_ACCOUNT_ID_4";
                accountToken = "CLEVERTAP_TOKEN_4";
                break;

            case MYDATA:
                accountId = "CLEVERTAP_ACCOUNT_ID_5";
                accountToken = "CLEVERTAP_TOKEN_5";
                break;

            case MELTARIO:
            default:
                accountId = "CLEVERTAP_ACCOUNT_ID_6";
                accountToken = "CLEVERTAP_TOKEN_6";
                break;
        }

        // The credentials are changed before the flag is set and before the token service is
        // registered; if this call throws, neither of those later steps runs.
        com.clevertap.android.sdk.CleverTapAPI
                .changeCredentials(accountId, accountToken);

        AppUtils.analyticsInitialized = true;

        // Registration uses the application context from CoreApplication, not a context from the
        // caller.
        FcmTokenService.register(CoreApplication.getContext());
    }
}
