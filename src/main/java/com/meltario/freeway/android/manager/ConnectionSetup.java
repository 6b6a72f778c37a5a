/*
 * Tracks whether setup is running and tells every registered listener when it starts. stop only
 * clears the flag and notifies no one.
 */
package com.meltario.freeway.android.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The setup a screen runs once the number is verified, until the account is ready; it reports its
 * steps to the status listeners.
 */
public class ConnectionSetup {

    /**
     * A copy-on-write list lets a listener add or remove listeners while start is notifying,
     * without disturbing the loop.
     */
    private final List<SetupStatusListener> listeners = new CopyOnWriteArrayList<>();
    private boolean active;

    public void addStatusListener(SetupStatusListener listener) {
        listeners.add(listener);
    }

    public void removeStatusListener(SetupStatusListener listener) {
        listeners.remove(listener);
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        active = true;
        for (SetupStatusListener listener : listeners) {
            listener.onStatusChanged(SetupStatusListener.Status.INITIALIZING);
        }
    }

    public void stop() {
        active = false;
    }
}
