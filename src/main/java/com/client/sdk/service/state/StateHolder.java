/*
 * Holds one value of type T and pushes each new value to the registered callbacks, calling them in
 * turn on the setter's thread.
 */
package com.client.sdk.service.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a state (null until first set) and tells every registered callback when it is set.
 */
public class StateHolder<T> {

    /**
     * Copy-on-write, so a callback may register or unregister during setState without a
     * ConcurrentModificationException; the loop sees the list as it was when the loop began.
     */
    private final List<StateCallback<T>> callbacks = new CopyOnWriteArrayList<>();
    private volatile T state;

    public T getState() {
        return state;
    }

    public void register(StateCallback<T> callback) {
        // Duplicates are skipped, so one callback is told once per change.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(StateCallback<T> callback) {
        callbacks.remove(callback);
    }

    /** Sets the state and calls each callback, in the order they registered, on this thread. */
    public void setState(T state) {
        this.state = state;
        for (StateCallback<T> callback : callbacks) {
            // No args are passed; the callback reads the new value back through getState.
            callback.onCatalogState(this);
        }
    }
}
