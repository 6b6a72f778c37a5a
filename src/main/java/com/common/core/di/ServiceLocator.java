/*
 * Keeps one static map from a type to its bound instance and ComponentConfig, shared by every
 * caller. A Registrar subclass fills the map through bind inside registerServices. register then
 * calls initialize on each Service it bound, in bind order, only after the whole registrar has
 * run. get returns the instance cast to the type asked for.
 */
package com.common.core.di;

import com.common.core.component.ComponentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One registry for every service of the app. A Registrar binds instances by type; a bound Service
 * is initialised once its registrar has bound everything, so it may look up its neighbours.
 */
public final class ServiceLocator {

    public interface Service {
        void initialize();
    }

    public static class Entry {
        public final Object instance;
        public final ComponentConfig config;

        Entry(Object instance, ComponentConfig config) {
            this.instance = instance;
            this.config = config;
        }
    }

    public abstract static class Registrar<E extends Entry> {
        private final List<Service> bound = new ArrayList<>();

        protected abstract void registerServices();

        protected <T> void bind(Class<T> type, T instance, ComponentConfig config) {
            // A second bind of the same type replaces the earlier entry.
            entries.put(type, new Entry(instance, config));
            if (instance instanceof Service) {
                bound.add((Service) instance);
            }
        }
    }

    private static final Map<Class<?>, Entry> entries = new ConcurrentHashMap<>();

    private ServiceLocator() {
    }

    public static void register(Registrar<?> registrar) {
        registrar.registerServices();
        for (Service service : registrar.bound) {
            service.initialize();
        }
        // After clearing, a later register of the same registrar initialises only what that run
        // binds.
        registrar.bound.clear();
    }

    public static <T> T get(Class<T> type) {
        Entry entry = entries.get(type);
        // Null when the type was never bound; lookup is by exact Class, so a supertype or
        // interface that was not bound itself is not found.
        return entry == null ? null : type.cast(entry.instance);
    }
}
