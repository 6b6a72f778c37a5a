/*
 * Wraps one private SharedPreferences file keyed by PreferenceKey names. Every write funnels into
 * put(String, Object, boolean), which stores String.valueOf of the value. Reads go through
 * getString and parse that text into int, long or boolean. A key may carry default text, used only
 * when the caller asks for defaults.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltario.freewaysdk.android.OperatorType;

/**
 * The app's settings, kept in one SharedPreferences file. Every value is stored as text, so a key
 * written as one type may be read as another (BALANCE is written both as "12" and as 0). A null
 * value removes the key. The boolean of each call: on a write, true saves to disk before returning
 * and false saves in the background; on a read, true falls back to the key's own default and false
 * to the type's zero value.
 */
public class AppPreferences {

    /**
     * The stored key is the constant's name, so renaming a constant leaves its saved value unread.
     */
    public enum PreferenceKey {
        ALREADY_HAS_ACTIVATION_CODE, APP_AUTH_TOKEN, APP_CUSTOMER_ID, APP_USER_ID, APP_VERSION,
        ATT_OPERATOR_CODE("-1"), BALANCE, BRANCH_REDEEMED_CREDIT_HISTORY, BRANCH_REGISTER_EVENT_SENT,
        BRANCH_URLS, CHECK_BRANCH_CREDIT_TIME, COUNTRY_CODE, COUNTRY_ISO, COUNTRY_NAME, CURRENT_ACTIVE_LOCALE,
        CURRENT_SERVER_TIME, DATA_RATE, DEVICE_VERSION, DEVICE_WIDE_VPN("true"), EARNED_BYTES_UPLOAD_IN_PROCCESS,
        ELIGIBILITY_LOGIC_TYPE_ARRAY, EXPIRED_SOON_CAMPAIGN_IDS, EXTERNAL_REWARD_IDS,
        EXTERNAL_SPONSORED_OFFER_IDS, FREEWAY_INSTALLED_REFFEREL, IS_APP_IS_KILLED,
        IS_COUNTRY_SUPPORTED("true"), IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, IS_FIRST_RUN("true"),
        IS_FIRST_TIME_ON_HOME_SCREEN("true"), IS_FORCE_UPGRADE_AVAILABLE, IS_KEEP_ME_LOGIN_CHECKED,
        IS_NEEDED_TO_SHOW_DEVICE_RESTART_MESSAGE("true"), IS_PER_APP_META_DATA, IS_REGISTRATION_DONE,
        IS_ROAMING_ENABLED, IS_SANDBOX_KEY, IS_SPONSORED_DATAPASS_REWARD_ACTIVE, IS_SUBSCRIPTION_SUPPORTED,
        IS_TEST_USER, IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, KEEP_BRANCH_HISTORY_TIME,
        LAST_CATALOG_UPDATE_TIME, LAST_HIT_TIME_FOR_PAUSE_SUBSCRIPTION, LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION,
        LOCATION_PREFERENCE("current"), MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON,
        MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, MESSAGE_ID_FOR_BRANCH_URL, OLD_APP_VERSION,
        OPERATOR_ID_FOR_DENOMINATION, OPERATOR_ID_FOR_FORCE_ELIGIBLE, OPERATOR_ID_TO_CONTROL_CATALOG,
        OPERATOR_TYPE(OperatorType.NOT_SUPPORTED.name()), PENDING_BRANCH_CREDIT_TO_REDEEM,
        PENDING_SUBSCRIPTION_MCP_IDS, PENDING_TOPUP_AMOUNT, PENDING_TOPUP_DATA_AMOUNT, PENDING_TOPUP_ID,
        PENDING_TOPUP_ID_FOR_EVENT, PHONE_NUMBER, SANDBOX_KEY, SERVER_ANCHOR_TIME, SHOW_INTRO("true"),
        SHOW_TURN_ACTIVE_OFFER_MSG("true"), SILENT_LOGOUT_ERROR_CODE("-1"), USER_GUID, USER_PROFILE,
        VERIZON_OPERATOR_CODE("-1");

        /**
         * Text returned when the key is unset and defaults are asked for; null for keys declared
         * without one.
         */
        final String defaultValue;

        PreferenceKey() {
            this(null);
        }

        PreferenceKey(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private final SharedPreferences store;

    public AppPreferences(Context context) {
        // Android caches SharedPreferences per file name, so every instance over this name shares
        // one store.
        store = context.getSharedPreferences("freeway_preferences", Context.MODE_PRIVATE);
    }

    public void put(PreferenceKey key, Object value, boolean commit) {
        put(key.name(), value, commit);
    }

    public void put(String key, Object value, boolean commit) {
        // Each call opens its own editor, so two puts are two separate saves.
        SharedPreferences.Editor editor = value == null ? store.edit().remove(key)
                : store.edit().putString(key, String.valueOf(value));
        if (commit) {
            // commit blocks until the file is written, so it is best kept off the main thread;
            // apply returns at once and writes later.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void putString(PreferenceKey key, String value, boolean commit) {
        put(key, value, commit);
    }

    public void putBoolean(PreferenceKey key, boolean value, boolean commit) {
        put(key, value, commit);
    }

    public void putLong(PreferenceKey key, long value, boolean commit) {
        put(key, value, commit);
    }

    public String getString(PreferenceKey key, boolean useDefault) {
        return store.getString(key.name(), useDefault ? key.defaultValue : null);
    }

    public int getInt(PreferenceKey key, boolean useDefault) {
        String value = getString(key, useDefault);
        // Example: ATT_OPERATOR_CODE unset reads -1 with defaults and 0 without; stored text that
        // is not an integer throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** Example: nothing stored under key and defaultValue "0" gives 0. */
    public int getIntOrDefault(String key, String defaultValue, boolean useDefault) {
        // Looks up the raw key string directly, for keys outside PreferenceKey.
        String value = store.getString(key, useDefault ? defaultValue : null);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public boolean getBoolean(PreferenceKey key, boolean useDefault) {
        // Only "true", in any letter case, gives true; a missing value gives false. Example:
        // DEVICE_WIDE_VPN unset reads true with defaults, false without.
        return Boolean.parseBoolean(getString(key, useDefault));
    }

    public long getLong(PreferenceKey key, boolean useDefault) {
        String value = getString(key, useDefault);
        // Stored text must be a whole number, or Long.parseLong throws.
        return value == null ? 0L : Long.parseLong(value);
    }
}
