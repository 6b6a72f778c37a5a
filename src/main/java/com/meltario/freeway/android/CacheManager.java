package com.meltario.freeway.android;

import android.support.v4.util.LruCache;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheManager implements ServiceLocator.Service {
    private LruCache<String, Object> cache;

    // Holds Cache Size
    private final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() /
            1024L);
    /**
     * One eighth of the max heap in KB, e.g. a 256 MB heap gives 262144 / 8 = 32768. LruCache
     * counts each entry as 1 unless sizeOf is overridden.
     */
    private final int cacheSize = maxMemoryKb / 8;

    // Cache Key
    public Set<String> keys = new TreeSet<String>();

    private ExecutorService executor = Executors.newFixedThreadPool(5);

    private CacheListener listener;

    private static final String logTag = LogTag
            .create(LogTag.Module.SPON_LIB, "CacheManager");

    @Override
    public void initialize() {
        // cache stays null until initialize() runs.
        cache = new LruCache<String, Object>(cacheSize);
    }

    public void setListener(CacheListener Listener) {
        this.listener = Listener;
    }

    /**
     * Drops every cached entry (called after a registration, when the user's data may differ)
     * and tells the listener.
     */
    public void refresh() {
        if (cache != null) {
            cache.evictAll();
        }
        keys.clear();
        if (listener != null) {
            listener.onCacheRefreshed();
        }
    }

}
