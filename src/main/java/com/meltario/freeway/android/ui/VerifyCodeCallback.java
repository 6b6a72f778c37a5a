/*
 * Handles the reply to the OTP code check and logs its duration from the start time passed in.
 * Each outcome resets the verification state and reports the call. A success with a body completes
 * verification, hands the body to RegistrationResponseHandler and posts message 1008 to the
 * activity's handler. A failure or error dismisses dialog 502, and a failure also forwards the
 * server's error text, or the parse error, as a registration failure. Unlike AuthenticateCallback,
 * status 409 also gets the server message in the error dialog.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.analytics.ErrorReporter;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freeway.core.R;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyCodeCallback extends ApiCallback<JSONObject> {
     final VerificationActivity activity;
     /**
      * Passed with the current time to AppUtils.logApiDuration at each logged outcome.
      */
     final long startTime;

    VerifyCodeCallback(VerificationActivity activity, Handler handler, DialogBuilder loader, Activity hostActivity, boolean justRequest, long startTime) {
        super(handler, loader, hostActivity, justRequest);
        this.activity = activity;
        this.startTime = startTime;
    }

    @Override
    protected void onSuccess(int reqCode, Response<JSONObject> response) {
        VerificationActivity.resetVerificationState(activity, null);
        super.onSuccess(reqCode, response);
        reportApiCall(response, reqCode, null);
        // An empty reply only dismisses dialog 502 and returns; verification is not completed and
        // no duration is logged.
        if (response == null || response.data == null) {
            activity.dialogBuilder.dismissDialog(502);
            return;
        }
        activity.onVerificationComplete();
        new RegistrationResponseHandler().handleRegistrationResponse(response.data);
        // On success the duration is logged only when the reply carries a body.
        long time = System.currentTimeMillis();
        AppUtils.logApiDuration(time, startTime, "verifyCode");
        activity.handler.obtainMessage(1008).sendToTarget();

    }

    @Override
    protected boolean onFailure(int reqCode, FailureType failure, Response<JSONObject> response) {
        long time = System.currentTimeMillis();
        AppUtils.logApiDuration(time, this.startTime, "verifyCode");
        VerificationActivity.resetVerificationState(activity, null);
        activity.dialogBuilder.dismissDialog(502);
        String message = null;
        reportApiCall(response, reqCode, null);
        int errorCode = 0;
        // With no error object, message stays null, no registration failure is sent, and the
        // superclass handles the failure.
        if (response == null || response.data == null || !response.data.has("error")) {
        } else {
            try {
                JSONObject error = response.data.getJSONObject("error");
                message = error.getString("message");
                errorCode = error.optInt("errorCode");
                // Sent only after the message was read; if the error object or its message cannot
                // be read, the catch sends the exception text instead.
                RegistrationResponseHandler.sendRegistrationFailure(message);
            } catch (JSONException e) {
                e.printStackTrace();
                RegistrationResponseHandler.sendRegistrationFailure(e.toString());
            }
        }
        if (message != null) {
            // e.g. 409 with a message shows it in dialog 538; 500 with a message goes to
            // super.onFailure.
            if ((reqCode == 401 && errorCode == 2)
                    || reqCode == 409 || reqCode == 403) {
                activity.dialogBuilder.showDialog(activity.getResources().getString(R.string.dialog_heading_error),
                        message, 538);
                ErrorReporter.getInstance().report(message,
                        R.string.error_cause_api_failure,
                        "verifyCode",
                        reqCode,
                        failure);
            } else
                super.onFailure(reqCode, failure, response);
        } else super.onFailure(reqCode, failure, response);
        // Returns true on every path.
        return true;
    }

    @Override
    protected boolean onError(int reqCode, Exception e) {
        long time = System.currentTimeMillis();
        AppUtils.logApiDuration(time, this.startTime, "verifyCode");
        activity.dialogBuilder.dismissDialog(502);
        reportApiCall(null, reqCode, e);
        VerificationActivity.resetVerificationState(activity, null);
        // The verification state is reset before the superclass decides the return value.
        return super.onError(reqCode, e);
    }

}
