package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.core.lib.util.Logger;

import org.json.JSONObject;

/**
 * The API call back to parse and handles the response of the get balance API.
 *
 */
class BalanceRequest extends ApiCallback<JSONObject> {
    final BranchManager manager;
    final int branchCredit;

    /**
     * Constructor
     *
     * @param manager
     *            The BranchManager.
     * @param handler
     *            The handler.
     * @param dialogs
     *            The dialog builder.
     * @param parent
     *            The calling parent.
     * @param silent
     *            Flag passed on to the base callback.
     * @param branchCredit
     *            The branch credit compared with the server balance.
     */
    BalanceRequest(BranchManager manager, Handler handler,
            DialogBuilder dialogs, Activity parent, boolean silent,
            int branchCredit) {
        super(handler, dialogs, parent, silent);
        this.manager = manager;
        this.branchCredit = branchCredit;
    }

    /**
     * The base handler runs first, then the call is reported. Unlike the failure paths, success
     * does not call updateCredits.
     */
    @Override
    protected void onSuccess(int statusCode,
            Response<JSONObject> response) {
        super.onSuccess(statusCode, response);
        reportApiCall(response, statusCode, null);

        Logger.debug(BranchManager.tag, "response onSuccess:" + response);
        // optString yields an empty string when the balance key is missing, and that empty string
        // is passed on as the server balance.
        String serverBalance = response.data.optString("balance");
        Logger.debug(BranchManager.tag, "balance from server response: " + serverBalance);
        this.manager.applyRedeemedCredits(branchCredit, serverBalance);
        // Every outcome clears initRequested, so a later credit request is not left blocked.
        this.manager.initRequested = false;
    }

    @Override
    protected boolean onFailure(int statusCode,
            NetworkCallback.FailureType failure,
            Response<JSONObject> response) {
        Logger.debug(BranchManager.tag, "response onFail:" + response);

        // update the credits on failure
        this.manager.initRequested = false;
        // The flag is cleared before updateCredits runs, the same order used in the Branch
        // callbacks.
        reportApiCall(response, statusCode, null);
        this.manager.updateCredits();
        // The base class result is returned, so its handling of the failure is kept.
        return super.onFailure(statusCode, failure, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception rootCause) {
        reportApiCall(null, statusCode, rootCause);
        this.manager.initRequested = false;

        this.manager.updateCredits();
        Logger.error(rootCause);

        // Reporting, flag reset and credit update all happen before the base class sees the error.
        return super.onError(statusCode, rootCause);
    }
}
