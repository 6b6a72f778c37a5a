/*
 * Runs the two-step phone login. authenticate sends the country code and phone number, and verify
 * sends the received code along with them, each through the shared ApiResponseHandler. Replies go
 * to PhoneAuthCallback or CodeAuthCallback, which read this object's listener and report to it.
 * The singleton keeps the last country code and phone number, and the request-body builders read
 * those fields, so each public method stores them before building.
 */
package com.meltario.freeway.android.verification;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.api.RequestExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs external authentication and verification using phone numbers
 * 
 */
public class ExternalAuthManager {
	private static String TAG = LogTag.create(LogTag.Module.SPON_LIB, "ExternalAuthentication");
	private static ExternalAuthManager instance = null;
	private String countryCode = null;
	private String phoneNumber = null;
	/**
	 * Resolved when the singleton is first built, so AppPreferences must be registered with
	 * ServiceLocator before getInstance is called.
	 */
	private AppPreferences settings = ServiceLocator.get(AppPreferences.class);
	private RequestExecutor.ApiResponseHandler client = new RequestExecutor.ApiResponseHandler(settings, false, false);
	
	private ExternalAuthManager() {
	}
	
	/**
	 * Get default instance
	 * 
	 * @return the default instance
	 */
	public synchronized static ExternalAuthManager getInstance() {
		if (instance == null) {
			instance = new ExternalAuthManager();
		}
		return instance;
	}
	
	/**
	 * Only one listener is held. setListener replaces it, and the callbacks read it when replies
	 * arrive.
	 */
	ExternalAuthListener listener;
	/**
	 * Registers a callback for receiving authentication and verification events
	 */
	public void setListener(ExternalAuthListener listener) {
		Logger.debug(TAG, "External authenticate callback registered callback => " + listener);
		this.listener = listener;
	}
	
	/**
	 * Invoke authentication process
	 */
	public void authenticate(Handler handler, Activity context, String countryCode, String phoneNumber) {
		Logger.debug(TAG, "context => " + (context != null) + " countryCode => " + countryCode + " phoneNumber => " + phoneNumber);
		// Invalid input returns quietly, without any listener event.
		if (context == null
				|| TextUtils.isEmpty(countryCode)
				|| TextUtils.isEmpty(phoneNumber)) {
			Logger.debug(TAG, "Invalid params to perform external authentication");
			return;
		}
		
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		DialogBuilder dialogBuilder = null;
		// Uses the current activity's dialog builder when one exists, otherwise null; the callback
		// is built with silent set to true.
		if (BaseFreewayApplication.currentActivity != null) {
			dialogBuilder = BaseFreewayApplication.currentActivity.dialogBuilder;
		}
		try {
			// Initiate authentication
			RequestExecutor.externalAuthenticate(new PhoneAuthCallback(this, handler, dialogBuilder, context, true),
					buildPhoneJson(), client);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private JSONObject buildPhoneJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("phoneNumber", phoneNumber);
			json.put("countryCode", countryCode);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Invoke verification process
	 * @param countryCode - country code specified for authentication
	 * @param phoneNumber - phone number specified for authentication
	 */
	public void verify(Handler handler, Activity context, String code, String countryCode, String phoneNumber) {
		Logger.debug(TAG, "context => " + (context != null) + " code => " + !TextUtils.isEmpty(code));
		// Country code and phone number are not checked here. A null one is stored, and because
		// JSONObject.put with null removes the key, it is left out of the body.
		if (context == null
				|| TextUtils.isEmpty(code)) {
			Logger.debug(TAG, "Invalid params to perform external verification");
			return;
		}
		
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		DialogBuilder dialogBuilder = null;
		if (BaseFreewayApplication.currentActivity != null) {
			dialogBuilder = BaseFreewayApplication.currentActivity.dialogBuilder;
		}
		try {
			// Initiate verification
			RequestExecutor.externalVerify(new CodeAuthCallback(this, handler, dialogBuilder, context, true),
					buildCodeJson(code), client);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private JSONObject buildCodeJson(String code) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			// Reads the fields that verify has just set, so it must run after them.
			json.put("phoneNumber", this.phoneNumber);
			json.put("countryCode", this.countryCode);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json;
	}
}
