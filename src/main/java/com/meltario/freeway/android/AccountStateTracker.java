/*
 * One process-wide instance stores the latest account data and state together under its own lock,
 * so the pair is always replaced as a unit.
 */
package com.meltario.freeway.android;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;

/**
 * Keeps the account data and state reported after each login, and logs when the state changes.
 */
public class AccountStateTracker {

    private static final String logTag = LogTag.create(LogTag.Module.SPON_LIB, "AccountStateTracker");
    private static final AccountStateTracker instance = new AccountStateTracker();
    private Object accountData;
    private Object accountState;

    public static AccountStateTracker getInstance() {
        return instance;
    }

    public synchronized void update(Object accountData, Object accountState) {
        // Logs only a non-null state that differs from the stored one; clearing to null is silent,
        // and the line appears only at VERBOSE level.
        if (accountState != null && !accountState.equals(this.accountState)) {
            Logger.debug(logTag, "account state: " + this.accountState + " -> " + accountState);
        }
        // Both fields are always replaced, even by null values.
        this.accountData = accountData;
        this.accountState = accountState;
    }
}
