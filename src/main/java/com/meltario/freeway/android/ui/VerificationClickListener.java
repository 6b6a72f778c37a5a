/*
 * Click handler for the verification screen, telling the submit and resend buttons apart by view
 * id. Submit joins the four OTP fields in order into one code and passes it to handleVerifyCode.
 * Resend shows progress dialog 523, the id AuthenticateCallback dismisses, and restarts
 * authentication.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.api.ApiConfig;
import com.meltario.freeway.core.R;

class VerificationClickListener implements View.OnClickListener {

    final VerificationActivity activity;

    VerificationClickListener(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.btn_submit) {
            // Any empty field stops submission with a toast; e.g. fields holding 5, 0, empty and 1
            // never reach handleVerifyCode.
            if(activity.otp1EditText.getText().toString().equalsIgnoreCase("")
                    || activity.otp2EditText.getText().toString().equalsIgnoreCase("")
                    || activity.otp3EditText.getText().toString().equalsIgnoreCase("")
                    || activity.otp4EditText.getText().toString().equalsIgnoreCase(""))
            {
                AppUtils.showToast(R.string.enter_otp, Toast.LENGTH_SHORT, false);
                return;
            }
            // Fields holding 5, 0, 7 and 1 give the code "5071".
            activity.handleVerifyCode(activity.otp1EditText.getText().toString()
                    +activity.otp2EditText.getText().toString()
                    +activity.otp3EditText.getText().toString()
                    +activity.otp4EditText.getText().toString(),
                    false);
            return;
        }
        if (id == R.id.resend_otp_text_view) {
            activity.dialogBuilder.showProgressDialog(activity.getResources().getString(R.string.dialog_laucher_activity_loading_header),
                    activity.getResources().getString(R.string.dialog_laucher_activity_loading_message),
                    523);
            // Whether authentication is external is read from ApiConfig at click time.
            activity.startAuthentication(ApiConfig.isExternalAuth());
        }

    }

}
