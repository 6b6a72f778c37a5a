/*
 * Each constant copies an id from R.string under the same name, so code reaches its strings
 * through Messages.StringKeys. A resource that is renamed or removed must change here as well, or
 * the build fails. The text itself is looked up only when a caller passes the id to a resource
 * API.
 */
package com.meltario.freeway.res;

/**
 * String resource ids under the names the code asks for them by.
 */
public final class Messages {

    /**
     * Only ids live here, never text; a caller resolves them, for example with getString, in the
     * device's current locale.
     */
    public static final class StringKeys {
        public static final int connect_vpn_confirm_message = R.string.connect_vpn_confirm_message;
        public static final int dialog_button_text_ok = R.string.dialog_button_text_ok;
        public static final int dialog_fisrt_time_register_bonus_message_title = R.string.dialog_fisrt_time_register_bonus_message_title;
        public static final int dialog_heading_error = R.string.dialog_heading_error;
        public static final int dialog_invalid_access_token_message = R.string.dialog_invalid_access_token_message;
        public static final int dialog_invalid_sandbox_key_message = R.string.dialog_invalid_sandbox_key_message;
        public static final int dialog_no_internet_connection_heading = R.string.dialog_no_internet_connection_heading;
        public static final int dialog_no_internet_connection_message = R.string.dialog_no_internet_connection_message;
        public static final int dialog_server_error_message = R.string.dialog_server_error_message;
        public static final int earn_reward_on_share_completion_message = R.string.earn_reward_on_share_completion_message;
        public static final int error_cause_api_failure = R.string.error_cause_api_failure;
        public static final int error_cause_logging_out_invalid_sandbox_key = R.string.error_cause_logging_out_invalid_sandbox_key;
        public static final int error_cause_logging_out_invalid_token = R.string.error_cause_logging_out_invalid_token;
        public static final int offer_no_longer_available = R.string.offer_no_longer_available;
        public static final int other_issue_in_validating_offer = R.string.other_issue_in_validating_offer;
    }
}
