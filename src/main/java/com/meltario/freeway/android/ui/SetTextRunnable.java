/*
 * Runnable that writes the stored text into the activity's current status text view when run;
 * nothing happens while no view has been recorded.
 */
package com.meltario.freeway.android.ui;

class SetTextRunnable implements Runnable {
    final VerificationActivity activity;
    final String text;

    SetTextRunnable(VerificationActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        if (activity.statusTextView != null) {
            activity.statusTextView.setText(text);
        }
    }
}
