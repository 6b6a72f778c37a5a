/*
 * Single-method callback interface whose onCacheRefreshed takes no arguments.
 */
package com.meltario.freeway.android;

public interface CacheListener {
    void onCacheRefreshed();
}
