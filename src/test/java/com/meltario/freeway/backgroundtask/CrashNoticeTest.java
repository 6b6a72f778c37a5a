/*
 * An uncaught exception on a worker thread must start ForceCloseDialogActivity; launching that
 * intent sets the killed flag and shows a dialog with the app name and the formatted crash text,
 * and OK finishes the screen. The crash handler comes from launchApp, so the app is launched
 * before the exception is thrown.
 */
package com.meltario.freeway.backgroundtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The crash notice. The application installs its crash handler once per process, so this class holds one test. */
@RunWith(RobolectricTestRunner.class)
public class CrashNoticeTest extends AppTestSupport {

    @Test
    public void uncaughtExceptionShowsTheCrashNoticeAndOkClosesIt() throws Exception {
        launchApp();
        // Drops activities started by launchApp, so the next started activity can only be the
        // crash notice.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The killed flag starts false; it is true only after the notice screen is launched.
        assertFalse(prefs().getBoolean(PreferenceKey.IS_APP_IS_KILLED, true));
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        // join waits until the worker's uncaught-exception handling has run, so the notice intent
        // is queued before it is read.
        worker.join();
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no crash notice", notice);
        assertEquals(ForceCloseDialogActivity.class.getName(), notice.getComponent().getClassName());

        ForceCloseDialogActivity crash = launch(notice);
        assertTrue(prefs().getBoolean(PreferenceKey.IS_APP_IS_KILLED, true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String appName = crash.getString(R.string.app_name);
        assertEquals(appName, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The crash text is a format string that takes the app name.
        assertEquals(String.format(crash.getString(R.string.crash_text), appName),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // OK must finish the notice screen.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(crash.isFinishing());
    }
}
