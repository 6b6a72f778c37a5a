/*
 * Text watcher for an OTP input between the second and fourth fields. Typing any character moves
 * focus to the fourth field, and clearing the input moves focus back to the second field.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

class OtpFieldFocusWatcher implements TextWatcher {
    final VerificationActivity activity;

    OtpFieldFocusWatcher(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Move forward to the last field when filled, back to the second field when cleared
        if (s.toString().length() > 0) {
            activity.otp4EditText.requestFocus();
        } else {
            activity.otp2EditText.requestFocus();
            // The cursor is placed after the second field's last character rather than at its
            // start.
            activity.otp2EditText.setSelection(activity.otp2EditText.getText().toString().length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
