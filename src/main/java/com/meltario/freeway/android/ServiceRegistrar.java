/*
 * Binds the background-task manager and scheduler, both built from CoreApplication's context, plus
 * a DefaultAppHooksDelegate, with no config on any binding.
 */
package com.meltario.freeway.android;

import com.common.core.app.CoreApplication;
import com.common.core.di.ServiceLocator;
import com.meltario.freeway.backgroundtask.BackgroundTaskManager;
import com.meltario.freeway.backgroundtask.BackgroundTaskScheduler;

class ServiceRegistrar extends ServiceLocator.Registrar<ServiceLocator.Entry> {

    final BaseFreewayApplication app;

    ServiceRegistrar(BaseFreewayApplication app) {
        this.app = app;
    }

    @Override
    protected void registerServices() {
        bind(BackgroundTaskManager.class, new BackgroundTaskManager(CoreApplication.getContext()), null);
        // Keyed by AppHooks.Delegate, so lookups by that type return this DefaultAppHooksDelegate
        // instance.
        bind(AppHooks.Delegate.class, new DefaultAppHooksDelegate(), null);
        bind(BackgroundTaskScheduler.class, new BackgroundTaskScheduler(CoreApplication.getContext()), null);
    }
}
