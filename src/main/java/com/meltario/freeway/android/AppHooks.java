/*
 * Holds an empty Delegate interface and nothing else.
 */
package com.meltario.freeway.android;

public final class AppHooks {

    public interface Delegate {
    }
}
