/*
 * Collects a phone number, stores it in the preferences and sends it to the server. sendNumber
 * normalises both fields and rejects the input with a toast if either one is empty. It then saves
 * both values, shows a progress dialog and picks the external or the regular authenticate request
 * from ApiConfig. Every callback path closes that dialog, and only success moves on to
 * VerificationActivity and closes this screen. The saved values are what the screen reads back
 * when it is reopened with isResume.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.core.lib.net.NetworkCallback.FailureType;
import com.core.lib.net.model.Response;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.api.ApiConfig;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Number entry: the authenticate request has a code texted to the number, then
 * VerificationActivity takes the code. Opened again from there with isResume, it shows the number
 * entered before.
 */
public class AuthenticateActivity extends UiState {

    private EditText countryCodeEditText;
    private EditText phoneNumberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);
        countryCodeEditText = (EditText) findViewById(R.id.country_code_edit_text);
        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_edit_text);
        // Without isResume the fields start empty, so a fresh entry ignores any number saved
        // earlier.
        if (getIntent().getBooleanExtra("isResume", false)) {
            countryCodeEditText.setText(preferences.getString(AppPreferences.PreferenceKey.COUNTRY_CODE, true));
            phoneNumberEditText.setText(preferences.getString(AppPreferences.PreferenceKey.PHONE_NUMBER, true));
        }
        findViewById(R.id.btn_next).setOnClickListener(v -> sendNumber());
    }

    private void sendNumber() {
        // Any plus sign left after formatPhoneNumber is removed from the country code, so "+44"
        // and "44" send the same value.
        String countryCode = AppUtils.formatPhoneNumber(countryCodeEditText.getText().toString()).replace("+", "");
        String phoneNumber = AppUtils.formatPhoneNumber(phoneNumberEditText.getText().toString());
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneNumber)) {
            AppUtils.showToast(R.string.enter_phone_number, Toast.LENGTH_SHORT, false);
            return;
        }
        // Saved before the request, with the same true flag used when onCreate reads them back, so
        // the form can be refilled even if the request fails.
        preferences.put(AppPreferences.PreferenceKey.COUNTRY_CODE, countryCode, true);
        preferences.put(AppPreferences.PreferenceKey.PHONE_NUMBER, phoneNumber, true);
        dialogBuilder.showProgressDialog(getString(R.string.dialog_laucher_activity_loading_header),
                getString(R.string.dialog_laucher_activity_loading_message), 523);
        ApiCallback<JSONObject> callback = new ApiCallback<JSONObject>(uiHandler, dialogBuilder, this, false) {
            @Override
            protected void onSuccess(int statusCode, Response<JSONObject> response) {
                // The dialog is dismissed before the screen changes, and finish closes this screen
                // once VerificationActivity is started.
                dialogBuilder.dismissDialog(523);
                startActivity(new Intent(AuthenticateActivity.this, VerificationActivity.class));
                finish();
            }

            @Override
            protected boolean onFailure(int statusCode, FailureType failure, Response<JSONObject> response) {
                dialogBuilder.dismissDialog(523);
                // After the dialog closes, failures and errors still go through the base
                // callback's handling, and its return value is passed on.
                return super.onFailure(statusCode, failure, response);
            }

            @Override
            protected boolean onError(int statusCode, Exception e) {
                dialogBuilder.dismissDialog(523);
                return super.onError(statusCode, e);
            }
        };
        try {
            // The server receives the normalised number and the country code without its plus
            // sign.
            JSONObject body = new JSONObject().put("phoneNumber", phoneNumber).put("countryCode", countryCode);
            if (ApiConfig.isExternalAuth()) {
                RequestExecutor.externalAuthenticate(callback, body, responseListener);
            } else {
                RequestExecutor.authenticate(callback, body, true, responseListener);
            }
        } catch (JSONException | InterruptedException e) {
            Logger.error(e);
        }
    }
}
