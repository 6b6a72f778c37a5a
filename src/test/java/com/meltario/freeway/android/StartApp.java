/*
 * Launches the app, follows at most five screens it opens one after another, then prints the class
 * of each screen reached and the visible text of the last one, plus any dialog still showing.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the backend replacement, launches the manifest's launcher Activity under
 * Robolectric, follows the screens it opens and prints the last one with the text on it. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {

    @Test
    public void start() {
        Activity activity = launchApp();
        int hops = 0;
        System.out.println("Reached: " + activity.getClass().getName());
        // next is checked before hops++, so only screens that exist are counted, and the cap of
        // five stops a chain of screens that keep starting one another.
        for (String next = nextStarted(activity); next != null && hops++ < 5; next = nextStarted(activity)) {
            // Only the class name is carried over, so each followed screen starts without the
            // extras of the intent that was recorded.
            activity = launch(new Intent().setClassName(activity, next));
            System.out.println("Reached: " + next);
        }
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is read, so text from an already dismissed dialog is
        // not printed.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("Screen text:" + text);
    }

    private static void collect(View view, StringBuilder out) {
        // Returning here skips the whole subtree, since children of a hidden or gone view are not
        // on screen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
