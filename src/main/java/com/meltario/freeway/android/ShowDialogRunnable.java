/*
 * Runnable posted to an activity's UI thread that shows the given title and message with dialog
 * code 527, and does nothing when no dialog builder was supplied.
 */
package com.meltario.freeway.android;

class ShowDialogRunnable implements Runnable {
    final BranchManager owner;
    ShowDialogRunnable(BranchManager owner, DialogBuilder dialog, String title,
                              String extraMessage) {
        this.owner = owner;
        this.dialog = dialog;
        this.title = title;
        this.message = extraMessage;
    }

    final DialogBuilder dialog;
    final String title;
    final String message;

    @Override
    public void run() {
        if(dialog != null) {
            dialog.showDialog(title, message, 527);
        }
    }
}
