/*
 * Handles the result of an authentication request: a reply whose data holds a "token" field is
 * passed whole to RegistrationResponseHandler, and the owning Authenticator's listener is told of
 * success. Every other outcome, including a failure, an error, or a reply missing data or token,
 * tells the listener of failure. Each callback reports the call through reportApiCall and defers
 * to the ApiCallback base handling. onFailure and onError return the base class's result
 * unchanged.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;

import org.json.JSONObject;

/**
 * Handles the reply to the silent device authentication: a reply with a token is applied like a
 * registration reply (the new token is stored), then the owner's listener hears the outcome.
 */
class AuthRequestCallback extends ApiCallback<JSONObject> {
    final Authenticator owner;

    AuthRequestCallback(Authenticator owner, Handler handler, DialogBuilder dialogBuilder, Activity activity, boolean silent) {
        super(handler, dialogBuilder, activity, silent);
        this.owner = owner;
    }

    @Override
    protected void onSuccess(int reqCode, Response<JSONObject> response) {
        super.onSuccess(reqCode, response);
        reportApiCall(response, reqCode, null);
        // A null reply, null data, or data without the token key all count as failure, so the
        // registration handler only ever sees a reply that carries a token.
        if (response == null || response.data == null || !response.data.has("token")) {
            Logger.debug(Authenticator.tag, "auth reply without token");
            notifyListener(false);
            return;
        }
        new RegistrationResponseHandler().handleRegistrationResponse(response.data);
        notifyListener(true);
    }

    @Override
    protected boolean onFailure(int reqCode, FailureType failure, Response<JSONObject> response) {
        reportApiCall(response, reqCode, null);
        // The base class handles the failure before the listener hears of it, and its result is
        // returned as is.
        boolean handled = super.onFailure(reqCode, failure, response);
        notifyListener(false);
        return handled;
    }

    @Override
    protected boolean onError(int reqCode, Exception e) {
        reportApiCall(null, reqCode, e);
        boolean handled = super.onError(reqCode, e);
        notifyListener(false);
        return handled;
    }

    private void notifyListener(boolean authenticated) {
        // The listener is read from owner when the reply arrives, not when the request was sent,
        // and a null listener means nobody is told.
        Authenticator.AuthListener listener = owner.listener;
        if (listener == null) {
            return;
        }
        if (authenticated) {
            listener.onAuthenticated();
        } else {
            listener.onAuthFailed();
        }
    }
}
