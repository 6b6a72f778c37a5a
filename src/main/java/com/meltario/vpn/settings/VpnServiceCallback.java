/*
 * Listener for the VPN service starting and stopping.
 */
package com.meltario.vpn.settings;

public interface VpnServiceCallback {
    void onServiceStarted();

    void onServiceStopped();
}
