/*
 * Receives each change of a StateHolder's state, with that holder passed in.
 */
package com.client.sdk.service.state;

/**
 * Told each time the state kept by a StateHolder it is registered with changes.
 */
public abstract class StateCallback<T> {

    public abstract void onCatalogState(StateHolder<T> state, Object... args);
}
