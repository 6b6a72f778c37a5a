/*
 * Hands a cancel of the validating dialog to VerificationActivity.resetVerificationState for the
 * activity it was built with.
 */
package com.meltario.freeway.android.ui;

import android.content.DialogInterface;

/**
 * The user cancelled the validating dialog: the submit button is usable again.
 */
class ValidatingCodeDialogListener implements DialogInterface.OnCancelListener {
    final VerificationActivity activity;

    ValidatingCodeDialogListener(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        VerificationActivity.resetVerificationState(activity, null);
    }
}
