/*
 * Handles the server reply to a phone authentication request and reports it to the
 * ExternalAuthManager listener. Any non-null body means onVerified, a null body or a failure means
 * onError, and an exception means onCancelled.
 */
package com.meltario.freeway.android.verification;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneAuthCallback extends ApiCallback<JSONObject> {
	PhoneAuthCallback(ExternalAuthManager outer, Handler handler,
			com.meltario.freeway.android.DialogBuilder dialogBuilder,
			Activity context, boolean silent) {
		super(handler, dialogBuilder, context, silent);
		this.outer = outer;
	}

	final ExternalAuthManager outer;

	@Override
	protected void onSuccess(int methodCode,
			Response<JSONObject> result) {
		super.onSuccess(methodCode, result);
		
		reportApiCall(result, methodCode, null, true);
		
		// A null response or body is reported as an UNKNOWN failure with code 0.
		if (result == null || result.data == null) {
			if (outer.listener != null) {
				outer.listener.onError(
						methodCode,
						FailureType.UNKNOWN,
						"response or response.mData is null.", 0);
			}
		} else {
			// Authenticated
			if (outer.listener != null) {
				// The body's content is not inspected; its presence alone counts as success.
				outer.listener.onVerified();
			}
		}
	}

	@Override
	protected boolean onFailure(int methodCode, FailureType failureType,
			Response<JSONObject> result) {
		String errMsg = null;
		int errCode = 0;

		reportApiCall(result, methodCode, null, true);
		
		// The message and errorCode come from an error object in the body; if message is missing,
		// errMsg stays null and errCode stays 0.
		if (result != null && result.data != null && result.data.has("error")) {
			try {
				JSONObject error = result.data.getJSONObject("error");
				errMsg = error.getString("message");
				errCode = error.optInt("errorCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		super.onFailure(methodCode, failureType, result);
		if (outer.listener != null) {
			outer.listener.onError(methodCode,
					failureType, errMsg, errCode);

		}
		return true;
	}

	@Override
	protected boolean onError(int methodCode, Exception ex) {
		reportApiCall(null, methodCode, ex, true);
		super.onError(methodCode, ex);
		// Exceptions reach the listener as a cancellation.
		if (outer.listener != null) {
			outer.listener.onCancelled();
		}
		return true;
	}
}
