/*
 * Builds alert and progress dialogs on the activity passed in and sends every one through show,
 * which first dismisses whatever is kept under the same id, then stores and shows the new one. The
 * dialogs map is the only state, and dismissDialog and isDialogShowing read it by id. Button
 * listeners are wrapped by forward, so a dialog button reports to an ordinary view listener.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;

import com.meltario.freeway.res.Messages;

/**
 * Shows alert and progress dialogs on one activity and keeps each under its int id, so it can be
 * dismissed or checked later. Showing an id again replaces the dialog kept under it.
 */
public class DialogBuilder {

    /**
     * Adds nothing to View.OnClickListener; showAlert takes it for its OK button.
     */
    public interface ClickListener extends View.OnClickListener {
    }

    private final Activity activity;
    /**
     * An entry stays until dismissDialog or a replacing show removes it, even after the user
     * closes that dialog, so isDialogShowing also checks isShowing.
     */
    private final SparseArray<Dialog> dialogs = new SparseArray<>();

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    /** A message with an OK button that only closes it. */
    public void showDialog(String title, String message, int id) {
        // The null OK listener means the button only closes the dialog, and this dialog keeps the
        // builder's default of being cancellable with Back.
        show(id, new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(activity.getString(Messages.StringKeys.dialog_button_text_ok), null).create());
    }

    /** Buttons whose text is null are left out; a button calls its listener, then the dialog closes. */
    public void showDialog(String title, String message, String positiveText, View.OnClickListener positiveListener,
                           String negativeText, View.OnClickListener negativeListener, int id) {
        // Not cancellable, so Back does not close it and only the buttons end it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, forward(positiveListener));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, forward(negativeListener));
        }
        show(id, builder.create());
    }

    public void showAlert(String title, String message, int id, ClickListener okListener) {
        showDialog(title, message, activity.getString(Messages.StringKeys.dialog_button_text_ok), okListener, null, null, id);
    }

    public void showProgressDialog(String title, String message, int id) {
        showProgressDialog(title, message, id, null);
    }

    /** With a cancel listener the user may cancel the progress dialog with Back. */
    public void showProgressDialog(String title, String message, int id, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setIndeterminate(true);
        // Without a listener the dialog cannot be cancelled, and only dismissDialog or a replacing
        // show closes it.
        progress.setCancelable(cancelListener != null);
        progress.setOnCancelListener(cancelListener);
        show(id, progress);
    }

    public boolean isDialogShowing(int id) {
        Dialog dialog = dialogs.get(id);
        // An id never shown, or already dismissed, gives false.
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        dialogs.remove(id);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void show(int id, Dialog dialog) {
        // Dismissing first keeps at most one live dialog per id; without it the old dialog would
        // stay on screen with no entry left to reach it.
        dismissDialog(id);
        dialogs.put(id, dialog);
        dialog.show();
    }

    private static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
        if (listener == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the pressed button's constant, so getButton gives that Button as the
                // view the listener receives.
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
