/*
 * Checks where FreewayLauncherActivity sends a registered user of the roaming brand. Each test
 * sets that brand, registers through AppTestSupport, changes one device or server condition and
 * follows the screens the launcher starts. Airplane mode and data roaming live in Settings.Global,
 * and MpccActivationManager is a shared singleton. For that reason restore() resets both settings,
 * the brand captured when the instance was made, and the manager's active state. started() asserts
 * the class of the next started screen and hands back its intent for further checks.
 */
package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.core.lib.util.DeviceIds;
import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.MpccActivationManager;
import com.meltario.freeway.app.R;
import com.meltario.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** RoamFree's launch gates: the operator, airplane mode and the roaming pack come before loading. */
@RunWith(RobolectricTestRunner.class)
public class RoamFreeLaunchTest extends AppTestSupport {

    private static final String NUMBER = "912345678";
    /**
     * Read when JUnit creates the instance, before roamFree() changes it, so restore() can put
     * back the brand the test began with.
     */
    private final BrandConfig.Brand brand = BrandConfig.brand;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void roamFree() {
        BrandConfig.brand = BrandConfig.Brand.ROAMFREE;
    }

    /** Registered, with the catalogue that registration loads; the intro already seen. */
    private void registered() throws Exception {
        register(NUMBER);
        prefs().put(PreferenceKey.SHOW_INTRO, false, true);
    }

    @After
    public void restore() throws Exception {
        BrandConfig.brand = brand;
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 0);
        if (MpccActivationManager.getInstance().isActive()) {
            // A line without packs: the shared manager is inactive again for the next test.
            BackendServer fresh = BackendServer.start();
            MpccActivationManager.getInstance().startActivation();
            // settle() lets the activation finish against the server without packs before that
            // server is stopped.
            settle();
            fresh.stop();
        }
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Peeking leaves the intent queued so nextStarted still sees it; one call both asserts the
        // class and returns the intent.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(screen.getName(), nextStarted(activity));
        return next;
    }

    @Test
    public void airplaneModeShowsItsMessageAfterTheSplash() throws Exception {
        registered();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        FreewayLauncherActivity launcher = launchApp();
        // Nothing starts at once; the message screen appears only after the main looper has idled
        // through three seconds of splash.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent message = started(launcher, RoamfreeMessageActivity.class);
        assertEquals("open.no.internet.airplane.mode.on", message.getStringExtra("errorType"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void unsupportedOperatorIsToldOnceThenLoadingGoesOn() throws Exception {
        // Operator 0 for the number makes the launcher ask NoSmartOperatorActivity for a result
        // after registration.
        server.setOperator(NUMBER, 0);
        registered();
        // Built with a controller so the result can be delivered the way the platform does: pause,
        // receiveResult, resume.
        ActivityController<FreewayLauncherActivity> controller = Robolectric.buildActivity(FreewayLauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        FreewayLauncherActivity launcher = controller.get();
        ShadowActivity.IntentForResult notice = shadowOf(launcher).getNextStartedActivityForResult();
        assertNotNull(notice);
        assertEquals(NoSmartOperatorActivity.class.getName(), notice.intent.getComponent().getClassName());

        NoSmartOperatorActivity screen = launch(notice.intent);
        // Going on without data finishes the notice, and its result lets loading continue to the
        // catalogue, with the catalogue's operator id at 0.
        screen.findViewById(R.id.without_data_btn).performClick();
        assertTrue(screen.isFinishing());
        controller.pause();
        shadowOf(launcher).receiveResult(notice.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        settle();

        started(launcher, CategoryActivity.class);
        assertTrue(launcher.isFinishing());
        assertEquals(0, prefs().getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true));
    }

    @Test
    public void loadingWaitsForTheRoamingPackToBeOn() throws Exception {
        registered();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        String device = DeviceIds.getDeviceId(app);
        // An inactive pack on this device, with data roaming on, stops loading at the activation
        // message.
        server.addRoamingPack(device, "roam-1", false);

        FreewayLauncherActivity launcher = launchApp();
        Intent message = started(launcher, RoamfreeMessageActivity.class);
        assertEquals("open.activate.mpcc.activation", message.getStringExtra("errorType"));
        assertTrue(launcher.isFinishing());

        // Once an active pack exists, the message's action button relaunches the launcher. The
        // launcher now reaches the catalogue and leaves the shared manager active for restore() to
        // reset.
        server.addRoamingPack(device, "roam-2", true);
        RoamfreeMessageActivity screen = launch(message);
        screen.findViewById(R.id.action_button).performClick();
        FreewayLauncherActivity again = launch(started(screen, FreewayLauncherActivity.class));
        started(again, CategoryActivity.class);
        assertTrue(MpccActivationManager.getInstance().isActive());
    }
}
