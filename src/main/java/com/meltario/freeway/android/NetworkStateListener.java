/*
 * getState asks NetworkUtils on every call and maps its boolean onto the enum, caching nothing.
 */
package com.meltario.freeway.android;

import com.meltario.freeway.net.NetworkUtils;

/**
 * The state of the device's data connection, as the screens see it.
 */
public class NetworkStateListener {

    public enum State {
        CONNECTED, DISCONNECTED
    }

    public State getState() {
        return NetworkUtils.isConnected() ? State.CONNECTED : State.DISCONNECTED;
    }
}
