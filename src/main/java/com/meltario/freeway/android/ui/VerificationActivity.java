/*
 * Shows a four-box form for a one-time code sent to the phone number and country code read from
 * preferences in onCreate, then checks that code either through ExternalAuthManager or a direct
 * verify-code request, chosen by ApiConfig.isExternalAuth(). A code can arrive in the launch
 * intent's "otp" extra or through onSmsCodeReceived, and both go to handleVerifyCode.
 * handleVerifyCode records the entry, locks the submit button, shows the validating dialog and
 * dispatches the code. A successful external check calls onUserIdentified, which stores the GUID
 * and test flag that buildAuthenticateParams later reads, then sends the authenticate request. The
 * listener callbacks put the submit button back to idle and close dialogs, and message 1008 in
 * handleMessage stops the setup that onVerificationComplete started.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.net.NetworkCallback.FailureType;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.DeviceIds;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.analytics.ErrorReporter;
import com.meltario.freeway.android.api.ApiConfig;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.manager.Referral;
import com.meltario.freeway.android.manager.SetupStatusListener;
import com.meltario.freeway.android.sms.SmsRetrieverHelper;
import com.meltario.freeway.android.verification.ExternalAuthListener;
import com.meltario.freeway.android.verification.ExternalAuthManager;
import com.meltario.freeway.app.R;
import com.meltario.freeway.backgroundtask.FreewayManageTimerService;
import com.meltario.freeway.scheduler.TimerScheduler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends LauncherActivity implements ExternalAuthListener, SetupStatusListener {

	private static final String logTag = LogTag.create(LogTag.Module.COMMON_UI, "VerificationActivity");
	/**
	 * Each box holds one digit; the watchers below move focus forward when a box fills and back
	 * when it empties.
	 */
	EditText otp1EditText, otp2EditText, otp3EditText, otp4EditText;
	private String phoneNumber;
	private String countryCode;
	private Button submitButton;
	/**
	 * Set only by onUserIdentified; until then buildAuthenticateParams would put a null userGUID.
	 */
	private String guid;
	/**
	 * Stays false in the regular flow, so the authenticate body then always carries isTestUser
	 * false.
	 */
	private boolean testUser;
	TextView statusTextView;
	private BranchManager referralManager;
	private SmsRetrieverHelper smsRetrieverHelper;

	private View.OnClickListener clickListener = new VerificationClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);
		
		TextView mobileNumberTextView = (TextView) findViewById(R.id.mobile_number);
		mobileNumberTextView.setTypeface(Fonts.regular);
		
		TextView verificationText = (TextView) findViewById(R.id.vericationtext);
		verificationText.setTypeface(Fonts.regular);
		verificationText.setText(AppUtils.getString(R.string.verification_text));

		// Paired with removeStatusListener in onDestroy; the status updates arrive in
		// onStatusChanged.
		connectivity.addStatusListener(this);
		referralManager = ServiceLocator.get(BranchManager.class);
		smsRetrieverHelper = new SmsRetrieverHelper();
		smsRetrieverHelper.register(this);
		AnalyticsEvent.trackVerificationScreen(ApiConfig.isExternalAuth());
		ExternalAuthManager.getInstance().setListener(this);
		
		otp1EditText = (EditText) findViewById(R.id.otp1_edit_text);
		otp2EditText = (EditText) findViewById(R.id.otp2_edit_text);
		otp3EditText = (EditText) findViewById(R.id.otp3_edit_text);
		otp4EditText = (EditText) findViewById(R.id.otp4_edit_text);

		// The first box only moves focus forward, because there is no earlier box to go back to.
		otp1EditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					  int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					  int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(otp1EditText.getText().length()==1)
				{
					otp2EditText.requestFocus();
				}
			}
		});
		
		otp2EditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					  int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					  int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(otp2EditText.getText().length()==1)
				{
					otp3EditText.requestFocus();
				}
				// A length of 0 means the digit was deleted, so focus goes back. For example,
				// typing 7 into box 2 moves focus to box 3, and deleting it moves focus to box 1.
				if(otp2EditText.getText().length()==0)
				{
					otp1EditText.requestFocus();
				}
			}
		});
		
		otp3EditText.addTextChangedListener(new OtpFieldFocusWatcher(this));
		
		// submitButton is assigned further down in onCreate, but this watcher reads it only when
		// the text changes, which happens after onCreate has returned.
		otp4EditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					  int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					  int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(otp4EditText.getText().length()==1)
				{
					submitButton.requestFocus();
				}
				if(otp4EditText.getText().length()==0)
				{
					otp3EditText.requestFocus();
				}
			}
		});

		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setTypeface(Fonts.regular);
		submitButton.setOnClickListener(clickListener);
		TextView resendOtpText = (TextView) findViewById(R.id.resend_otp_text_view);
		resendOtpText.setOnClickListener(clickListener);
		Intent intent = getIntent();
		// Both values must be loaded before the intent code is handled below, because
		// handleVerifyCode and the request builders read them.
		phoneNumber = preferences.getString(AppPreferences.PreferenceKey.PHONE_NUMBER, true);
		countryCode = preferences.getString(AppPreferences.PreferenceKey.COUNTRY_CODE, true);
		// OTP handed over with the launching intent
		String otp = intent.getStringExtra("otp");
		if (!TextUtils.isEmpty(otp)) {
			// submitButton is already assigned at this point, which setSubmitButtonState inside
			// handleVerifyCode needs.
			handleVerifyCode(otp, true);
		}
		mobileNumberTextView.setText(getResources().getString(R.string.plus_symbol) + countryCode + " " + phoneNumber);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the SMS registration from onCreate, and any repeat made in startAuthentication.
		smsRetrieverHelper.unregister();
		connectivity.removeStatusListener(this);
	}
	
	/**
	 * Stores false under the activation-code key with the same trailing flag that the other
	 * preference calls here use.
	 */
	final void clearActivationCodeFlag() {
		preferences.putBoolean(AppPreferences.PreferenceKey.ALREADY_HAS_ACTIVATION_CODE, false, true);
	}

	/**
	 * Listener for External Authenticate and Verify Code API Methods
	 */
	@Override
	public void onUserIdentified(String guid, boolean testUser) {
		Logger.debug(logTag, "onSuccess of External verifyCode API guid => " + guid + " isTestUser => " + testUser);
		// The GUID and test flag are stored before startAuthentication(false), because the
		// authenticate body built in buildAuthenticateParams reads both fields.
		this.guid = guid;
		this.testUser = testUser;
		preferences.putString(AppPreferences.PreferenceKey.USER_GUID, this.guid, true);
		// Null puts the button back to "submit" and makes it clickable before the authenticate
		// step runs.
		setSubmitButtonState(null);
		startAuthentication(false);
	}

	@Override
	public void onVerified() {
		Logger.debug(logTag, "onSuccess of External authenticate API");
		setSubmitButtonState(null);
		// Only closes dialog 523; the validating dialog 502 is not closed here.
		dialogBuilder.dismissDialog(523);
	}

	@Override
	public void onError(int responseCode, FailureType errorCause, String errorMessage, int errorCode) {
		Logger.debug(logTag,"onFail of External verifyCode API");
		setSubmitButtonState(null);
		dialogBuilder.dismissDialog(502);
		dialogBuilder.dismissDialog(523);
		// verifyCode otp specific error handled
		if (errorMessage != null && (responseCode == 401 && errorCode == 2 || responseCode == 409 || responseCode == 403)) {
			dialogBuilder.showDialog(getResources().getString(R.string.dialog_heading_error), errorMessage, 538);
			ErrorReporter.getInstance().report(errorMessage, R.string.error_cause_api_failure, new Object[]{"verifyCode", Integer.valueOf(responseCode), errorCause});
		}
	}

	@Override
	public void onCancelled() {
		Logger.debug(logTag,"onError of External verifyCode API");
		setSubmitButtonState(null);
		dialogBuilder.dismissDialog(502);
		dialogBuilder.dismissDialog(523);
	}

	/**
	 * Authentication flow control
	 * @param isExternalAuthNeeded decides the flow whether external or regular
	 */
	public void startAuthentication(boolean isExternalAuthNeeded) {
		Logger.debug(logTag, "Handle Authenticate flow");
		// Registers the SMS helper again only when it reports that it can start, so a code sent
		// during authentication can still be picked up.
		if (smsRetrieverHelper.getCanStartSmsRetriever()) {
			smsRetrieverHelper.register(this);
		}
		//Decides the flow whether external or regular
		if (isExternalAuthNeeded) {
			Logger.debug(logTag, "Do external authentication");
			ExternalAuthManager.getInstance().authenticate(handler, this, countryCode, phoneNumber);
		} else {
			Logger.debug(logTag, "Do regular authentication");
			sendAuthenticateRequest();
		}
	}

	/**
	 * Handles verification code screen flow
	 * @param code Verification code, auto received or entered manually
	 * @param isAutoReceived Tracking change, whether code is auto received from SMS or Manually entered
	 */
	final void handleVerifyCode(String code, boolean isAutoReceived) {
		Logger.debug(logTag, "Handle verify code flow isAutoReceived => " + isAutoReceived);
		//Track the OTP auto received or manually entered
		trackEnteredPin(isAutoReceived);
		//Display submitting state and the validating dialog
		setSubmitButtonState(getResources().getString(R.string.submitting));
		// Dialog 502 stays open until onError or onCancelled dismisses it, or the response
		// callbacks do.
		dialogBuilder.showProgressDialog(getResources().getString(R.string.dialog_completing_setup), getResources().getString(R.string.validating_code), 502, new ValidatingCodeDialogListener(this));
		//Decides the flow whether external or regular
		if (ApiConfig.isExternalAuth()) {
			Logger.debug(logTag, "Do external verify code");
			ExternalAuthManager.getInstance().verify(handler, this, code, countryCode, phoneNumber);
		} else {
			Logger.debug(logTag, "Do regular verify code");
			//Call Verify Code method with given code
			sendVerifyCodeRequest(code, isAutoReceived);
		}
	}

	@Override
	protected void onSmsCodeReceived(String code, boolean isAutoReceived) {
		handleVerifyCode(code, isAutoReceived);
	}
	
	private void sendVerifyCodeRequest(String code, boolean isAutoReceived) {
		// The same timestamp is logged here and handed to VerifyCodeCallback.
		long sysTime = System.currentTimeMillis();
		AppUtils.logApiDuration(0L, sysTime, "verifyCode");
		JSONObject params = buildVerifyCodeParams(code);
		try {
			// The activity is passed twice, once as itself and once in the listener position,
			// along with the shared handler and dialog builder.
			RequestExecutor.verifyCode(new VerifyCodeCallback(this, handler, dialogBuilder, this, false, sysTime), params, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * The body always has phoneNumber, countryCode, code, advertiserId, deviceSecret, appVersion
	 * and isRootDevice. sandboxKey is added only when the sandbox flag is true, and appKey and
	 * imei only when they are non-empty.
	 */
	private JSONObject buildVerifyCodeParams(String code) {
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("phoneNumber", phoneNumber);
			requestBody.put("countryCode", countryCode);
			requestBody.put("code", code);
			requestBody.put("advertiserId", AppUtils.getAdvertiserId());
			requestBody.put("deviceSecret", DeviceIds.getSecretDeviceId(getApplicationContext()));
			requestBody.put("appVersion", AppUtils.getAppVersion(getApplicationContext()));
			if (preferences.getBoolean(AppPreferences.PreferenceKey.IS_SANDBOX_KEY, true)) {
				requestBody.put("sandboxKey", preferences.getString(AppPreferences.PreferenceKey.SANDBOX_KEY, true));
			}
			String appKey = BrandConfig.getClientId(preferences);
			if (!TextUtils.isEmpty(appKey)) {
				requestBody.put("appKey", appKey);
			}
			String imei = AppUtils.getImei(getApplicationContext());
			if(!TextUtils.isEmpty(imei)){
				requestBody.put("imei", imei);
			}
			requestBody.put("isRootDevice", AppUtils.isRootDevice());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return requestBody;
	}

	private JSONObject buildAuthenticateParams() {
		JSONObject requestBody = new JSONObject();
		try {
			// The external flow identifies the user by the GUID stored in onUserIdentified, and
			// the regular flow by phone number. The other keys are shared with the verify-code
			// body.
			if (ApiConfig.isExternalAuth()) {
				requestBody.put("userGUID", guid);
				// Sends the device secret a second time as oldGUID, but only for this brand.
				if (BrandConfig.isVietnamDataBrand()) {
					requestBody.put("oldGUID", DeviceIds.getSecretDeviceId(getApplicationContext()));
				}
			} else {
				requestBody.put("phoneNumber", phoneNumber);
			}
			requestBody.put("isTestUser", testUser);
			requestBody.put("countryCode", countryCode);
			requestBody.put("advertiserId", AppUtils.getAdvertiserId());
			requestBody.put("deviceSecret", DeviceIds.getSecretDeviceId(getApplicationContext()));
			requestBody.put("appVersion", AppUtils.getAppVersion(getApplicationContext()));
			if (preferences.getBoolean(AppPreferences.PreferenceKey.IS_SANDBOX_KEY, true)) {
				requestBody.put("sandboxKey", preferences.getString(AppPreferences.PreferenceKey.SANDBOX_KEY, true));
			}
			String appKey = BrandConfig.getClientId(preferences);
			if (!TextUtils.isEmpty(appKey)) {
				requestBody.put("appKey", appKey);
			}
			String imei = AppUtils.getImei(getApplicationContext());
			if(!TextUtils.isEmpty(imei)){
				requestBody.put("imei", imei);
			}
			// Adds the referral marker only when a referral manager was found and reports an
			// identity.
			if (referralManager != null && referralManager.hasIdentity()) {
				requestBody.put("referredUser", Referral.Source.BRANCH.name());
			}
			requestBody.put("isRootDevice", AppUtils.isRootDevice());
			// The two analytics ids are added only when non-empty, so an id that is not yet
			// available leaves its key out.
			String clevertapId = AppUtils.getCleverTapId(getApplicationContext());
			if(!TextUtils.isEmpty(clevertapId)){
				requestBody.put("clevertapId", clevertapId);
			}
			String appsflyerId = AppUtils.getAppsFlyerId(getApplicationContext());
			if(!TextUtils.isEmpty(appsflyerId)){
				requestBody.put("appsflyerId", appsflyerId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return requestBody;
	}

	private void trackEnteredPin(boolean autoValidated) {
		AnalyticsEvent analyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
		Map<String, Object> eventProps = new HashMap<String, Object>();
		// automatic is "1" when the code came in on its own and "0" when it was typed.
		eventProps.put(AnalyticsEvent.Property.automatic.toString(), autoValidated ? "1" : "0");
		eventProps.put(AnalyticsEvent.Property.screenName.toString(), AnalyticsEvent.Screen.PhoneVerification.toString());
		analyticsEvent.track(AnalyticsEvent.Event.ENTERED_PIN, eventProps);
	}

	/**
	 * null means idle: the default label and clickable. Any other text is shown as a busy label
	 * with the button not clickable.
	 */
	private void setSubmitButtonState(String text) {
		if (text == null) {
			submitButton.setText(R.string.submit);
			submitButton.setClickable(true);
		} else {
			submitButton.setText(text);
			submitButton.setClickable(false);
		}
	}

	/**
	 * Used by the response handlers: null puts the submit button back to idle.
	 */
	static void resetVerificationState(VerificationActivity activity, String text) {
		// A static entry point, so other classes can reach the private setSubmitButtonState.
		activity.setSubmitButtonState(text);
	}

	/**
	 * The code was accepted: the account setup runs until message 1008 stops it.
	 */
	void onVerificationComplete() {
		// The matching stop happens in handleMessage case 1008.
		connectivity.start();
	}

	private void sendAuthenticateRequest() {
		JSONObject params = buildAuthenticateParams();
		try {
			RequestExecutor.authenticate(new AuthenticateCallback(this, handler, dialogBuilder, this, false), params, false, responseListener);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	public void onBackPressed() {
		// Goes back to the authenticate screen with isResume set, and finishes this activity so it
		// is not left on the back stack.
		Intent authIntent = new Intent(VerificationActivity.this,
				AuthenticateActivity.class);
		authIntent.putExtra("isResume", true);
		startActivity(authIntent);
		this.finish();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1008:{
				// Checking isActive first keeps stop from running when the setup has already
				// stopped.
				if(connectivity.isActive()){
					connectivity.stop();
				}
				TimerScheduler.update();
				// The timer service is started only when update leaves nothing scheduled.
				if(!TimerScheduler.isScheduled(this)){
					AppUtils.startService(this, FreewayManageTimerService.class);
				}
				break;
			}
			default:{
				break;
			}
		}
		// Every message, 1008 included, is still passed on to the superclass.
		return super.handleMessage(msg);
	}

	@Override
	public void onStatusChanged(SetupStatusListener.Status status) {
		switch (status) {
		// All three setup stages show the same "checking for offers" toast.
		case FINALIZING_CONFIGURATION:
		case CHECKING_FOR_OFFERS:
		case INITIALIZING:
			showStatus(AppUtils.getString(R.string.checking_for_offers));
			statusTextView = null;
			break;
		default:
			break;
		}
	}

	private void showStatus(final String statusText) {
		// Posting to the UI thread lets the toast show whatever thread delivers the status.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.showToast(statusText, Toast.LENGTH_LONG, false);
			}
		});
	}

}
