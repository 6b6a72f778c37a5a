package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.client.sdk.net.error.ApiError;
import com.client.sdk.net.response.ApiResponse;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.diagnostics.ErrorReporter;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freeway.core.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the authenticate result.
 */
class AuthenticateCallback extends ApiCallback<JSONObject> {
    final VerificationActivity activity3;

    AuthenticateCallback(VerificationActivity activity, Handler handler, DialogBuilder loader, Activity activity1, boolean justRequest) {
        super(handler, loader, activity1, justRequest);

        activity3 = activity;
    }

    @Override
    protected void onSuccess(int reqCode, ApiResponse<JSONObject> response) {
        // Unlike VerifyCodeCallback, verification state is not reset on success.
        super.onSuccess(reqCode, response);
        activity3.dialogManager.dismissDialog(523);
        reportApiCall(response, reqCode, null);
        // A body without userId only closes dialog 523; nothing else happens.
        if (response == null || response.body == null || !response.body.has("userId")) {
            return;
        }
        activity3.onVerificationComplete();
        new RegistrationResponseHandler().handleRegistrationResponse(response.body);
        // With isMyData the screen finishes here, starting the next activity only if the SDK is
        // initialized; otherwise message 1008 continues the flow.
        if (BrandConfig.isMyData()) {
            if (activity3.sdkManager.isInitialized()) {
                activity3.sdkManager.startNextActivity();
            }
            activity3.finish();
        } else {
            activity3.handler.obtainMessage(1008).sendToTarget();
        }
    }

    @Override
    protected boolean onFailure(int reqCode, ApiError failure, ApiResponse<JSONObject> response) {
        String message = null;
        VerificationActivity.resetVerificationState(activity3, null);
        activity3.dialogManager.dismissDialog(523);
        reportApiCall(response, reqCode, null);
        int errorCode = 0;
        if (response == null || response.body == null || !response.body.has("error")) {
        } else {
            try {
                JSONObject error = response.body.getJSONObject("error");
                message = error.getString("message");
                // Unlike verifyCode, a parse failure here is not sent as a registration failure.
                errorCode = error.optInt("errorCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (message != null) {
            // 409 is not treated specially here; only 401 with errorCode 2 and 403 show the server
            // message.
            if ((reqCode == 401 && errorCode == 2)
                    || reqCode == 403) {
                activity3.dialogManager.showMessageDialog(activity3.getResources().getString(R.string.dialog_heading_error),
                        message, 538);

                ErrorReporter.getInstance().report(message, R.string.error_cause_api_failure,
                        "authenticate", reqCode, failure);
            } else
                super.onFailure(reqCode, failure, response);
        } else super.onFailure(reqCode, failure, response);


        return true;
    }

    @Override
    protected boolean onError(int reqCode, Exception e) {
        activity3.dialogManager.dismissDialog(502);
        if (e != null) e.getMessage();
        reportApiCall(null, reqCode, e);
        return super.onError(reqCode, e);
    }
}
