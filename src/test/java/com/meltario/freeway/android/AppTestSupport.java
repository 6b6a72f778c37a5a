/*
 * Base class for Robolectric tests. Each test gets a fresh BackendServer that is started before it
 * and stopped after it, plus helpers that drive the app as a user would. Requests answer in the
 * background, so every helper that sends a request or launches a screen calls settle before
 * returning. Screens are resolved through the manifest and the registration reply goes through
 * RegistrationResponseHandler, so tests exercise the app's own paths.
 */
package com.meltario.freeway.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.core.lib.net.model.Response;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.stub.backend.BackendServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the Robolectric tests: the backend replacement, screens started as the manifest resolves them. */
public abstract class AppTestSupport {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // A new server for each test keeps recorded requests and forced statuses from carrying
        // over between tests.
        server = BackendServer.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    protected static AppPreferences prefs() {
        return com.common.core.di.ServiceLocator.get(AppPreferences.class);
    }

    /** A registered number: its SMS code sent and verified, and the reply applied as registration applies it. */
    protected void register(String number) throws JSONException {
        // Sent with no callback; settle lets it reach the server before the code is read back.
        RequestExecutor.post("auth/authenticate", new JSONObject().put("phoneNumber", number), null);
        settle();
        // server.codeFor reads back the code the server issued for this number, so the
        // verification carries the matching code.
        RequestExecutor.post("auth/verifyCode", new JSONObject().put("phoneNumber", number).put("code", server.codeFor(number))
                        .put("appVersion", AppUtils.getAppVersion(RuntimeEnvironment.getApplication())),
                new ApiCallback<JSONObject>(null, null, null, true) {
                    @Override
                    protected void onSuccess(int statusCode, Response<JSONObject> response) {
                        // The reply goes through the app's own handler, so the test depends on
                        // whatever state that handler writes.
                        new RegistrationResponseHandler().handleRegistrationResponse(response.data);
                    }
                });
        settle();
        prefs().put(AppPreferences.PreferenceKey.PHONE_NUMBER, number, true);
    }

    /** Runs the main looper until the background requests have answered (bounded). */
    protected static void settle() {
        // 30 rounds of draining the main looper and sleeping 30 ms, about a second in all; a
        // request slower than that is not waited for.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping; with the flag set, each remaining
                // sleep throws at once.
                Thread.currentThread().interrupt();
            }
        }
        // A final drain handles messages posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the Activity that the manifest resolves for the intent (explicit or implicit) and settles. */
    protected static <A extends Activity> A launch(Intent intent) {
        // For an implicit intent the package manager picks the class; if nothing resolves,
        // resolveActivity returns null and this line throws NullPointerException.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            settle();
            @SuppressWarnings("unchecked") A activity = (A) controller.get();
            return activity;
        } catch (ClassNotFoundException e) {
            // A class named in the manifest that cannot be loaded fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The launcher Activity, as the home screen starts it. */
    protected static <A extends Activity> A launchApp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The next Activity the given one started, resolved through the manifest, or null. */
    protected static String nextStarted(Activity activity) {
        // Each call takes the intent off Robolectric's queue, so the next call returns the
        // following one, or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        return next.getComponent() != null ? next.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo.name;
    }

    /** The message of the dialog on screen, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Looks for the standard android.R.id.message view; a custom layout without it gives null.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static AlertDialog alertDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, or one that is not an AlertDialog, gives null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }
}
