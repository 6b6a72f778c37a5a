/*
 * Turns network callback events into what the user sees. HTTP failures lead to an upgrade, an
 * error dialog with an analytics event, or a forced logout, and exceptions lead to a generic error
 * dialog. onFailure first reads message, errorCode and updateUrl from the JSON "error" object in
 * the failure body, then switches on the status code. When there is no body at all, it switches on
 * the failure type instead. A dialog or analytics event needs both the dialog builder and the
 * activity given to the constructor. The reportApiCall overloads pass the request details held by
 * the NetworkCallback base to ApiCallReporter, masking the phone number on request.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.core.lib.util.UrlUtil;
import com.meltario.freeway.android.analytics.AnalyticsLogger;
import com.meltario.freeway.backgroundtask.ForceUpgradeActivity;
import com.meltario.freeway.res.Messages;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCallback<T> extends NetworkCallback<T> {

    private static final String tag = LogTag.create(LogTag.Module.SPON_LIB, "BaseNetworkCallback");
    private final Activity activity;
    /**
     * When true, the no-network failure and onError return false before any dialog is shown; the
     * status-code branch of onFailure never reads it.
     */
    private final boolean silent;

    public ApiCallback(Handler handler, DialogBuilder dialogListener, Activity activity, boolean silent) {
        super(handler);
        this.dialogListener = dialogListener;
        this.activity = activity;
        this.silent = silent;
    }

    @Override
    protected boolean deliverOnHandler() {
        return true;
    }

    @Override
    protected void onStatusCode(int statusCode) {
        if (DebugSettings.isDebugEnabled()) {
        }
    }

    @Override
    protected void onFinish() {

    }

    @Override
    protected void onSuccess(int statusCode, Response<T> data) {
        if (DebugSettings.isDebugEnabled()) {
        }
    }

    @Override
    protected void onCancel() {
        if (DebugSettings.isDebugEnabled()) {
        }
    }

    /**
     * When null, the 4xx/5xx, no-network and onError paths skip both the dialog and the analytics
     * event but still return true.
     */
    private final DialogBuilder dialogListener;

    @Override
    protected boolean onFailure(int statusCode, NetworkCallback.FailureType errorType, Response<T> error) {
        if(error != null) {
            String errorMessage = null;
            int reasonCode = 0;
            String updateURl = null;
            // The body is cast to JSONObject, so this path expects JSON failure bodies. Fields are
            // read in the order message, errorCode, updateUrl. getString throws if "message" is
            // absent, which leaves all three at null, 0 and null; optInt gives 0 when only
            // errorCode is missing.
            if(error.data != null && ((JSONObject) error.data).has("error")) {
                try {
                    JSONObject errorJson = ((JSONObject) error.data).getJSONObject("error");
                    errorMessage = errorJson.getString("message");
                    reasonCode = errorJson.optInt("errorCode");
                    if(errorJson.has("updateUrl")) {
                        updateURl = errorJson.getString("updateUrl");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Status codes not listed below fall out of the switch, and the method returns false.
            switch (statusCode) {

                // The upgrade runs only when an activity is known, but 308 counts as handled
                // either way. An updateUrl in the reply also opens the upgrade screen with it.
                case 308: {
                    if (activity != null) {
                        ((BaseFreewayApplication) activity.getApplication()).forceUpgrade(activity);
                        if (updateURl != null) {
                            activity.startActivity(new Intent(activity, ForceUpgradeActivity.class).putExtra("key_is_force_upgrade_app", updateURl));
                        }
                    }
                    return true;
                }

                case 400:
                case 404:
                case 500:
                case 501:
                case 502:
                case 503: {
                    // The dialog uses code 510 and the server's message when it is non-empty, else
                    // the default server error text. The analytics event logs the same choice,
                    // using the string key in the fallback case, and records only the URL path.
                    if (dialogListener != null && activity != null) {
                        dialogListener.showDialog(activity.getResources().getString(Messages.StringKeys.dialog_heading_error),
                                TextUtils.isEmpty(errorMessage) ? activity.getResources().getString(Messages.StringKeys.dialog_server_error_message) : errorMessage,
                                510);

                        //track error
                        AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();
                        String apiPath = UrlUtil.getPath(url);
                        if(!TextUtils.isEmpty(errorMessage))
                        analyticsLogger.logEvent(errorMessage, Messages.StringKeys.error_cause_api_failure,
                                apiPath, statusCode,errorType);
                        else
                            analyticsLogger.logEvent(Messages.StringKeys.dialog_server_error_message,
                                    Messages.StringKeys.error_cause_api_failure,apiPath, statusCode,errorType);
                    }
                    return true;
                }

                case 401: {
                    // Logout is forced only when an auth token is stored, so a 401 without a
                    // session is swallowed; reasonCode is 0 when the body had no errorCode.
                    String token = ServiceLocator.get(AppPreferences.class).getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true);
                    if (token != null) {
                        BaseFreewayApplication.getInstance().forceLogout(false, reasonCode);
                    }
                    return true;
                }

                case 402: {
                    // Unlike 401, a 402 always forces logout and passes no reason code.
                    BaseFreewayApplication.getInstance().forceLogout(false);
                    return true;
                }
            }
        }else {
            // With no response body, only NO_NETWORK is handled; every other failure type returns
            // false.
            switch (errorType) {
                case NO_NETWORK: {
                    // Silent callers get false here, so no dialog or analytics event is produced.
                    if (silent)
                        return false;
                    if (dialogListener != null && activity != null) {
                        dialogListener.showDialog(activity.getResources().getString(Messages.StringKeys.dialog_no_internet_connection_heading),
                                activity.getResources().getString(Messages.StringKeys.dialog_no_internet_connection_message),
                                508);

                        //track error
                        AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();
                        String apiPath = UrlUtil.getPath(url);
                        analyticsLogger.logEvent(Messages.StringKeys.dialog_no_internet_connection_message,
                                Messages.StringKeys.error_cause_api_failure,apiPath, statusCode,errorType);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        Logger.debug(tag, "onError: statusCode=" + statusCode);
        Logger.error(e);
        if (DebugSettings.isDebugEnabled()) {
        }
        if (silent)
            return false;
        // Code 509 sets exceptions apart from HTTP failures (510) and no-network (508). The method
        // returns true whenever it is not silent, even if the dialog could not be shown.
        if (dialogListener != null && activity != null && activity.getResources() != null) {
            dialogListener.showDialog(activity.getResources().getString(Messages.StringKeys.dialog_heading_error),
                    activity.getResources().getString(Messages.StringKeys.dialog_server_error_message),
                    509);

            //track error
            AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();
            String apiPath = UrlUtil.getPath(url);
            analyticsLogger.logEvent(Messages.StringKeys.dialog_server_error_message,
                    Messages.StringKeys.error_cause_api_failure,apiPath, statusCode,e);
        }
        return true;
    }

    public void reportApiCall(Response<JSONObject> response, int statusCode, Throwable throwable, boolean isMask, int retryCount) {
        // Unlike the failure analytics, this reports the full url, not just its path; url,
        // requestBody, requestTime and responseTime come from the NetworkCallback base.
        String apiPath = url;
        String request;
        // Masking returns an empty string when no phoneNumber value is found, so a masked report
        // of such a request carries "" instead of the body.
        if (isMask)
            request = maskPhoneNumber(requestBody);
        else
            request = requestBody;
        ApiCallReporter.getInstance().report(response, statusCode, apiPath, request, requestTime, responseTime, throwable != null ? throwable.getMessage() : null,
                retryCount);
    }

    /**
     * The shorter overloads fill in isMask as false and retryCount as -1 when they are not
     * supplied.
     */
    public void reportApiCall(Response<JSONObject> response, int statusCode, Throwable throwable, boolean isMask) {
        reportApiCall(response, statusCode, throwable, isMask, -1);
    }

    public void reportApiCall(Response<JSONObject> response, int statusCode, Throwable throwable) {
        reportApiCall(response, statusCode, throwable, false, -1);
    }

    public void reportApiCall(Response<JSONObject> response, int statusCode, Throwable throwable, int retryCount) {
        reportApiCall(response, statusCode, throwable, false, retryCount);
    }


    /**
     * Finds the first "phoneNumber" key and takes the text between the next :" and the quote after
     * it. Every occurrence of that text in the request is then replaced with ten X characters.
     * Example: {"phoneNumber":"0912345678","ref":"0912345678"} gets both values masked. The colon
     * and opening quote must be adjacent. If the key, the :" or the closing quote is not found,
     * the result is an empty string.
     */
    private String maskPhoneNumber(String apiRequest) {

        String modifiedApiReqest = "";
        if (TextUtils.isEmpty(apiRequest))
            return modifiedApiReqest;

        if (apiRequest.contains("phoneNumber")) {
            int msisdIndex = apiRequest.indexOf("phoneNumber");
            if (msisdIndex != -1) {
                int startIndex = apiRequest.indexOf(":\"", msisdIndex);
                if (startIndex != -1) {
                    int endIndex = apiRequest.indexOf("\"", startIndex + 2);
                    if (endIndex != -1) {
                        String msisdn = apiRequest.substring(startIndex + 2, endIndex);
                        String encodedPhoneNumber = "XXXXXXXXXX";
                        modifiedApiReqest = apiRequest.replace(msisdn, encodedPhoneNumber);
                        Logger.debug(tag, " modifiedApiReqest :: " + modifiedApiReqest);
                    }
                }
            }
        }
        return modifiedApiReqest;
    }


}
