/*
 * Robolectric test that starting the app from its manifest leaves it ready. It checks that the
 * core services are reachable through ServiceLocator, a CrashHandler is the default handler, both
 * notification channels exist, AppsFlyer is enabled and an FCM token is stored.
 */
package com.meltario.freeway.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.operatorbilling.OperatorPurchaseManager;
import com.meltario.freeway.android.ui.CrashHandler;
import com.meltario.freeway.backgroundtask.BackgroundTaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationBindsServicesInstallsCrashHandlerCreatesChannelsAndSetsUpAnalytics() {
        // Robolectric has already created the manifest's Application before the test body runs, so
        // the checks see what start-up left behind.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseFreewayApplication);

        assertNotNull(ServiceLocator.get(AppPreferences.class));
        assertNotNull(ServiceLocator.get(PurchaseManager.class));
        assertNotNull(ServiceLocator.get(BranchManager.class));
        assertNotNull(ServiceLocator.get(OperatorPurchaseManager.class));
        assertNotNull(ServiceLocator.get(BackgroundTaskManager.class));

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(AppConstants.MAIN_CHANNEL_GROUP_ID));
        assertNotNull(manager.getNotificationChannel(AppConstants.NOTIFICATION_CHANNEL_ID));

        assertTrue(AppUtils.isAppsFlyerEnabled());
        // Checks only that some value is saved under "token" in the fcm_token preferences.
        assertNotNull(app.getSharedPreferences("fcm_token", Context.MODE_PRIVATE).getString("token", null));
    }
}
