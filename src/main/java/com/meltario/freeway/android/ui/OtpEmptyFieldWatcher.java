/*
 * Text watcher for an OTP input that, when its text becomes empty, moves focus back to the third
 * OTP field and puts the cursor after that field's text.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

class OtpEmptyFieldWatcher implements TextWatcher {
    final VerificationActivity activity;

    OtpEmptyFieldWatcher(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Move back to the third field when this one is cleared
        if (s.toString().length() <= 0) {
            activity.otp3EditText.requestFocus();
            activity.otp3EditText.setSelection(activity.otp3EditText.getText().toString().length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
