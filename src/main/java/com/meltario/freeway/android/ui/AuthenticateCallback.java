/*
 * Handles the reply to the sign-in request made from VerificationActivity. Every outcome first
 * dismisses dialog 523, the id VerificationClickListener gives the resend progress dialog, and
 * then reports the call. A success whose JSON body has a userId completes verification and hands
 * the body to RegistrationResponseHandler. It then either finishes the activity or posts message
 * 1008 to the activity's handler, depending on the brand. A failure resets the verification state
 * and shows the server's own message only for some status codes; other failures and all errors
 * fall back to ApiCallback.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.analytics.ErrorReporter;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freeway.core.R;

import org.json.JSONException;
import org.json.JSONObject;

class AuthenticateCallback extends ApiCallback<JSONObject> {
    final VerificationActivity activity;

    AuthenticateCallback(VerificationActivity activity, Handler handler, DialogBuilder loader, Activity hostActivity, boolean justRequest) {
        super(handler, loader, hostActivity, justRequest);

        this.activity = activity;
    }

    @Override
    protected void onSuccess(int reqCode, Response<JSONObject> response) {
        super.onSuccess(reqCode, response);
        activity.dialogBuilder.dismissDialog(523);
        reportApiCall(response, reqCode, null);
        // A reply without a userId only closes the dialog and reports the call; verification is
        // not completed and no screen change happens.
        if (response == null || response.data == null || !response.data.has("userId")) {
            return;
        }
        activity.onVerificationComplete();
        new RegistrationResponseHandler().handleRegistrationResponse(response.data);
        // On this brand the activity closes itself, and the next activity is started first only
        // when the SDK is already initialized.
        if (BrandConfig.isVietnamDataBrand()) {
            if (activity.sdkManager.isInitialized()) {
                activity.sdkManager.startNextActivity();
            }
            activity.finish();
        } else {
            activity.handler.obtainMessage(1008).sendToTarget();
        }
    }

    @Override
    protected boolean onFailure(int reqCode, FailureType failure, Response<JSONObject> response) {
        String message = null;
        // The reset comes before anything else, so it also covers the failures that end up in
        // super.onFailure.
        VerificationActivity.resetVerificationState(activity, null);
        activity.dialogBuilder.dismissDialog(523);
        reportApiCall(response, reqCode, null);
        int errorCode = 0;
        // message stays null, and errorCode stays 0, when the body has no error object or reading
        // it throws; e.g. {"error":{"message":"Invalid","errorCode":2}} gives message "Invalid"
        // and errorCode 2.
        if (response == null || response.data == null || !response.data.has("error")) {
        } else {
            try {
                JSONObject error = response.data.getJSONObject("error");
                message = error.getString("message");
                errorCode = error.optInt("errorCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (message != null) {
            // Only 403, or 401 with errorCode 2, shows the server text in dialog 538 and reports
            // it; e.g. 401 with errorCode 1 goes to super.onFailure instead.
            if ((reqCode == 401 && errorCode == 2)
                    || reqCode == 403) {
                activity.dialogBuilder.showDialog(activity.getResources().getString(R.string.dialog_heading_error),
                        message, 538);

                ErrorReporter.getInstance().report(message, R.string.error_cause_api_failure,
                        "authenticate", reqCode, failure);
            } else
                super.onFailure(reqCode, failure, response);
        } else super.onFailure(reqCode, failure, response);


        // Returns true whichever branch ran.
        return true;
    }

    @Override
    protected boolean onError(int reqCode, Exception e) {
        activity.dialogBuilder.dismissDialog(523);
        if (e != null) e.getMessage();
        reportApiCall(null, reqCode, e);
        // The return value is the superclass's, decided after the dialog is dismissed and the
        // error reported.
        return super.onError(reqCode, e);
    }
}
