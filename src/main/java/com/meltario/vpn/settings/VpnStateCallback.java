/*
 * Single-method listener for whether a connect attempt needs user consent first.
 */
package com.meltario.vpn.settings;

public interface VpnStateCallback {
    /** Whether connecting needs the system consent dialog. */
    void onSystemDialogRequired(boolean systemDialog);
}
