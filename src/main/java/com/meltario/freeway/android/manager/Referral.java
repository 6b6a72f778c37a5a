/*
 * Groups referral constants, here the enum of referral sources.
 */
package com.meltario.freeway.android.manager;

public class Referral {

    /** Where a referred user came from. */
    public enum Source {
        BRANCH
    }
}
