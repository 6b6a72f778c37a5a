/*
 * Registers one instance for each service type with the service locator, keyed by that type. Each
 * instance is built while its bind call runs, top to bottom, so the constructors run in the listed
 * order. Services that need a context get CoreApplication.getContext() rather than the stored app.
 */
package com.meltario.freeway.android;

import com.common.core.app.CoreApplication;
import com.common.core.component.Component;
import com.common.core.component.ComponentConfig;
import com.common.core.component.ComponentImpl;
import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.operatorbilling.OperatorPurchaseManager;
import com.meltario.freeway.android.sync.SyncManager;
import com.meltario.freeway.backgroundtask.BackgroundTaskHandler;

/**
 * Binds the main services, all constructed eagerly when onCreate registers this.
 * BaseFreewayApplication later looks up PurchaseManager, ContactsManager, WhatsAppManager,
 * PromoManager, UserStatsManager and OperatorPurchaseManager from here. Component is the only
 * binding that carries a config, a new ComponentConfig; every other binding passes null.
 */
class MainServiceRegistrar extends ServiceLocator.Registrar<ServiceLocator.Entry> {

    /**
     * Kept from construction, while registerServices builds its services from
     * CoreApplication.getContext() instead.
     */
    final BaseFreewayApplication app;

    MainServiceRegistrar(BaseFreewayApplication app) {
        this.app = app;
    }

    /**
     * Called through the ServiceLocator.Registrar base class, and each bind pairs a type key with
     * an instance and an optional config.
     */
    @Override
    protected void registerServices() {
        // Some services, such as this one, take the application context at construction, while
        // others, such as NetworkStateMonitor, take no arguments.
        bind(AppPreferences.class, new AppPreferences(CoreApplication.getContext()), null);
        bind(SessionManager.class, new SessionManager(CoreApplication.getContext()), null);
        bind(CatalogStore.class, new CatalogStore(CoreApplication.getContext()), null);
        bind(DeviceInfoManager.class, new DeviceInfoManager(CoreApplication.getContext()), null);
        // ComponentImpl is bound under the Component key, so lookups use that type rather than the
        // implementation class.
        bind(Component.class, new ComponentImpl(), new ComponentConfig());
        bind(NetworkStateMonitor.class, new NetworkStateMonitor(), null);
        bind(CacheManager.class, new CacheManager(), null);
        bind(DataUsageTracker.class, new DataUsageTracker(CoreApplication.getContext()), null);
        bind(FeatureManager.class, new FeatureManager(), null);
        bind(PurchaseManager.class, new PurchaseManager(CoreApplication.getContext()), null);
        bind(ConfigManager.class, new ConfigManager(), null);
        bind(BalanceManager.class, new BalanceManager(), null);
        bind(CountryManager.class, new CountryManager(), null);
        bind(DatapassManager.class, new DatapassManager(CoreApplication.getContext()), null);
        bind(RewardManager.class, new RewardManager(CoreApplication.getContext()), null);
        bind(ContactsManager.class, new ContactsManager(), null);
        bind(WhatsAppManager.class, new WhatsAppManager(), null);
        bind(EventLogger.class, new EventLogger(CoreApplication.getContext()), null);
        bind(FreeAppsManager.class, new FreeAppsManager(), null);
        bind(GeoLocationManager.class, new GeoLocationManager(), null);
        // AnalyticsEvent itself is bound as a service, apart from its nested LogoutReason values
        // that the logout classes pass to launchSignIn.
        bind(AnalyticsEvent.class, new AnalyticsEvent(), null);
        bind(PromoManager.class, new PromoManager(), null);
        bind(BranchManager.class, new BranchManager(CoreApplication.getContext()), null);
        bind(UserStatsManager.class, new UserStatsManager(), null);
        bind(QueueManager.class, new QueueManager(), null);
        bind(SyncManager.class, new SyncManager(), null);
        // OperatorPurchaseManager comes from the operatorbilling package and gets its own key
        // beside PurchaseManager.
        bind(OperatorPurchaseManager.class, new OperatorPurchaseManager(), null);
        bind(OfferManager.class, new OfferManager(CoreApplication.getContext()), null);
        bind(BonusManager.class, new BonusManager(CoreApplication.getContext()), null);
        bind(SdkWrapper.class, new SdkWrapper(), null);
        bind(NotificationService.class, new NotificationService(CoreApplication.getContext()), null);
        bind(LocationRequester.class, new LocationRequester(CoreApplication.getContext()), null);
        bind(ClientConfig.class, new ClientConfig(), null);
        bind(ProxyManager.class, new ProxyManager(), null);
        bind(ConfigHandler.class, new ConfigHandler(), null);
        // BackgroundTaskHandler is bound here, while ServiceRegistrar binds BackgroundTaskManager
        // and BackgroundTaskScheduler from the same package.
        bind(BackgroundTaskHandler.class, new BackgroundTaskHandler(), null);
    }
}
