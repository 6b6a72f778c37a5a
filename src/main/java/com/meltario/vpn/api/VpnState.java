/*
 * Four lifecycle states a VPN connection moves through, from idle to disconnecting.
 */
package com.meltario.vpn.api;

public enum VpnState {
    IDLE, CONNECTING, CONNECTED, DISCONNECTING
}
