/*
 * Dialog click listener that records the clicked view, cast to TextView, as the activity's status
 * text view; SetTextRunnable later writes into that view.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.DialogBuilder;

class OtpFieldSelectListener implements DialogBuilder.ClickListener {
    final VerificationActivity activity;

    OtpFieldSelectListener(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.statusTextView = (TextView) v;
    }
}
