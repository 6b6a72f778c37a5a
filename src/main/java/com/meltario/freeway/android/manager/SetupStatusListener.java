/*
 * Contract for setup progress; ConnectionSetup.start sends INITIALIZING to each listener.
 */
package com.meltario.freeway.android.manager;

/**
 * Hears the steps of the setup that follows a verified number (see ConnectionSetup).
 */
public interface SetupStatusListener {

    enum Status {
        INITIALIZING, CHECKING_FOR_OFFERS, FINALIZING_CONFIGURATION
    }

    void onStatusChanged(Status status);
}
