/*
 * Gathers enums that several features share. Most are plain names; a few carry a numeric code or a
 * string form.
 */
package com.meltario.freeway.android.model;

import java.util.Locale;

/**
 * Constant groups shared by notifications, billing, referral and the offer screens.
 */
public final class NotificationModel {

    private NotificationModel() {
    }

    public enum NotificationType {
        HEADSUP_INVALID_SUBSCRIPTION_NOTIFICATION, HEADSUP_DATA_EXHAUST_NOTIFICATION,
        HEADSUP_TURN_ON_DATA_FREE_MODE, HEADSUP_CONFIRM_VPN_PERMISSION
    }

    /** Whether a subscription plan renews. */
    public enum RecurrenceType {RECURRING, ONE_TIME}

    /** Purchase states reported with the purchase status event. */
    public enum Status {PENDING, PAUSE}

    /** The "code" of an invalid purchase in the subscription check reply. */
    public enum ErrorCode {
        /**
         * Each number is stored in a field rather than taken from the ordinal, so reordering the
         * constants never changes a code. For example, EXPIRED_BUNDLE gives 1 while its ordinal is
         * 0.
         */
        EXPIRED_BUNDLE(1), SWITCHED_BUNDLE(2), CANCELLED_BUNDLE(3);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum StorageKey {TOTAL_BRANCH_REDEEMED_CREDIT}

    public enum RewardType {BRANCH_IO}

    public enum ReferralSource {BRANCH}

    public enum CreditType {REFERAL}

    public enum InvitationChannel { SHARE }

    public enum PageType {USER_INFO_INTRO, EARN_PAGE, USER_INFO, ALL_SET_SHARE_PAGE, KEEP_SHARING_SHARE_PAGE}

    public enum FraudReason {
        /**
         * getValue returns the name exactly as declared, lower case with an underscore:
         * parallel_space.
         */
        parallel_space;

        public String getValue() {
            return name();
        }
    }

    public enum CreditSource {
        BRANCH_IO;

        public String getValue() {
            return name().toLowerCase(Locale.US);
        }
    }

    public enum Category {
        DATA_PACKS;

        /**
         * Gives "data_packs" by the same rule.
         */
        public String getValue() {
            return name().toLowerCase(Locale.US);
        }
    }
}
