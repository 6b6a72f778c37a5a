/*
 * Confirms a catalog purchase with a one-time PIN. onCreate looks up the purchase for the campaign
 * id from the intent and registers this activity as the purchase listener and SMS callback. It
 * then starts the purchase through OperatorPurchaseManager and arms the resend timeout. The PIN is
 * typed into four boxes that move focus on their own, or written into them by onOtpReceived;
 * submit joins the boxes and calls purchaseWithOtp. Purchase callbacks act only when their code
 * equals the purchase's campaign id, and success closes the screen, while onDestroy reports the
 * close, detaches both listeners and drops any pending timeout.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.operatorbilling.OperatorPurchaseManager;
import com.meltario.freeway.android.sms.SmsRetrieverHelper;
import com.meltario.freeway.android.api.Subscription;
import com.meltario.freeway.core.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects a four-digit OTP in separate boxes. A 60 second timeout, re-armed on failure, refresh
 * or cancel, calls resendOtp.
 */
public class MyDataSubscribeOtpActivity extends UiState implements OperatorPurchaseManager.PurchaseListener, SmsRetrieverHelper.SmsCallback {

    protected static final String logTag = LogTag.create(LogTag.Module.COMMON_UI, "MyDataSubscribeOtpActivity");
    /**
     * Looked up once in onCreate and passed unchanged to every purchaseFromCatalog and
     * purchaseWithOtp call.
     */
    Subscription.SubscriptionPlan plan;
    Subscription.Purchase purchase;
    EditText otpDigit1, otpDigit2, otpDigit3, otpDigit4;
    private PurchaseManager purchaseManager;
    /**
     * Carries the timeout runnables; all of them are removed together in resendOtp and onDestroy.
     */
    Handler timeoutHandler;
    OperatorPurchaseManager otpManager;
    /**
     * Defaults to 0 when the launching intent has no CampaignId extra.
     */
    private int campaignId;
    private Button submitButton;
    private TextView resendTextView;
    int selectedPosition;
    /**
     * 60 * 1000 = 60000 ms.
     */
    private static int OTP_TIMEOUT_MS = 60 * 1000;
    /**
     * Set by the timeout runnable and never reset, so onDestroy reports "timeout" if any timeout
     * fired during the screen's life.
     */
    boolean timedOut = false;
    /**
     * Set when onOtpReceived gets any non-empty message, including one whose length is not 4.
     */
    boolean pinFilled = false;
    private final SmsRetrieverHelper smsHelper = new SmsRetrieverHelper();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaignId = getIntent().getIntExtra("CampaignId", 0);
        selectedPosition = getIntent().getIntExtra("selectedPosition", 0);
        timeoutHandler = new Handler();
        otpManager = ServiceLocator.get(OperatorPurchaseManager.class);
        // The listener is set before the first purchaseFromCatalog call so no callback for that
        // request is missed.
        otpManager.setListener(this);
        setContentView(R.layout.activity_subscribe_otp_mydata);
        ((TextView) findViewById(R.id.vericationtext)).setText(AppUtils.getString(R.string.verification_text));
        ((TextView) findViewById(R.id.vericationtext)).setTypeface(Fonts.regular);

        submitButton = findViewById(R.id.btn_submit);
        submitButton.setTypeface(Fonts.medium);
        resendTextView = findViewById(R.id.resend_otp_text_view);
        otpDigit1 = findViewById(R.id.otp1_edit_text);
        otpDigit2 = findViewById(R.id.otp2_edit_text);
        otpDigit3 = findViewById(R.id.otp3_edit_text);
        otpDigit4 = findViewById(R.id.otp4_edit_text);


        purchaseManager = ServiceLocator.get(PurchaseManager.class);
        // Expects a purchase to exist for this campaign id; the plan comes from it.
        purchase = purchaseManager.getPurchase(campaignId);
        plan = purchase.getPlan();
        // Registered here and unregistered in onDestroy; results arrive in onOtpReceived.
        smsHelper.register(this);

        submitButton.setOnClickListener(clickListener);
        resendTextView.setOnClickListener(clickListener);
        otpDigit1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first box only moves forward, since there is no box before it.
                if (otpDigit1.getText().toString().length() == 1) {
                    otpDigit2.requestFocus();

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        otpDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Box two moves on to box three once it holds a character and back to box one when
                // emptied, so deleting works backwards through the boxes.
                if (otpDigit2.getText().toString().length() == 1) {
                    otpDigit2.clearFocus();
                    otpDigit3.requestFocus();
                } else if (otpDigit2.getText().toString().length() == 0) {
                    otpDigit2.clearFocus();
                    otpDigit1.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        otpDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpDigit3.getText().toString().length() == 1) {
                    otpDigit4.requestFocus();
                } else if (otpDigit3.getText().toString().length() == 0) {
                    otpDigit2.requestFocus();

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        otpDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The last box only moves back, to box three, when cleared; a filled last box
                // keeps focus.
                if (otpDigit4.getText().toString().length() <= 0) {
                    otpDigit3.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendOtpScreenEvent(AnalyticsEvent.ScreenState.open, null);

        // Starting the purchase requests the OTP; the timeout armed next repeats the request if 60
        // seconds pass.
        otpManager.purchaseFromCatalog(purchase, plan);
        scheduleTimeout(timeoutHandler);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    String pin = getEnteredPin();
                    // A null PIN means a box was empty and getEnteredPin has already shown a
                    // toast; sending automatic false marks a typed submission.
                    if (pin != null) {
                        sendPinEnteredEvent(false);
                        otpManager.purchaseWithOtp(purchase, plan, pin);
                    }
                    break;

                case R.id.resend_otp_text_view:
                    resendOtp();
                    break;
            }
        }
    };

    final String getEnteredPin() {
        String pin = null;
        // All four boxes must be non-empty; for example "1","2","3","4" give "1234". Box contents
        // are joined as they are, so the length follows what each box holds.
        if (!otpDigit1.getText().toString().equalsIgnoreCase("") &&
                !otpDigit2.getText().toString().equalsIgnoreCase("") &&
                !otpDigit3.getText().toString().equalsIgnoreCase("") &&
                !otpDigit4.getText().toString().equalsIgnoreCase("")) {

            pin = otpDigit1.getText().toString() + otpDigit2.getText().toString() + otpDigit3.getText().toString() + otpDigit4.getText().toString();
        } else {
            AppUtils.showToast(R.string.purchase_empty_otp,
                    Toast.LENGTH_SHORT, false);
        }
        return pin;
    }

    private void scheduleTimeout(Handler mHandler) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                // Marked before the resend so onDestroy can report that the screen timed out.
                timedOut = true;
                resendOtp();
            }
        };
        // Each call posts another runnable. Only resendOtp removes pending ones, so
        // repeated failures can stack timeouts.
        mHandler.postDelayed(runable, OTP_TIMEOUT_MS);
    }


    /**
     * Sends Send Pin Received Event.
     *
     * @param automatic if auto read is true or not
     */
    private void sendPinEnteredEvent(boolean automatic) {
        AnalyticsEvent mAnalyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
        Map<String, Object> params = new HashMap<>();
        // The flag is sent as the string "1" or "0".
        params.put(AnalyticsEvent.ParamKey.automatic.toString(), (automatic ? "1" : "0"));
        params.put(AnalyticsEvent.ParamKey.screenName.toString(), AnalyticsEvent.ScreenName.PurchaseVerification.toString());
        Logger.debug(logTag, "sendReceivedPinEvent with params : " + params.toString());
        mAnalyticsEvent.send(AnalyticsEvent.EventType.ENTERED_PIN, params);

    }

    private void sendOtpScreenEvent(AnalyticsEvent.ScreenState screenstate, String reason) {
        AnalyticsEvent mAnalyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
        Map<String, Object> params = new HashMap<>();
        params.put(AnalyticsEvent.ParamKey.state.toString(), screenstate.toString());
        // The reason is added only when present; the open event passes null.
        if (!TextUtils.isEmpty(reason)) {
            params.put(AnalyticsEvent.ParamKey.reason.toString(), reason);
        }
        Logger.debug(logTag, "sendPurchaseOTPScreen event with params : " + params.toString());
        mAnalyticsEvent.send(AnalyticsEvent.EventType.PURCHASE_OTP_SCREEN, params);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close event carries "timeout" only if a timeout fired before destruction.
        sendOtpScreenEvent(AnalyticsEvent.ScreenState.close, timedOut ? "timeout" : null);
        if (otpManager != null) {
            otpManager.clearListener();
        }
        smsHelper.unregister();
        // Passing null removes every pending runnable and message on this handler, so no resend
        // runs after the activity is gone.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onOtpReceived(String message) {

        if (!TextUtils.isEmpty(message)) {
            char[] charArray = message.toCharArray();
            // Only a message of exactly four characters fills the boxes, one per box; each setText
            // fires that box's watcher, moving focus along. Nothing here submits the filled PIN.
            if (charArray.length == 4) {
                otpDigit1.setText(String.valueOf(charArray[0]));
                otpDigit2.setText(String.valueOf(charArray[1]));
                otpDigit3.setText(String.valueOf(charArray[2]));
                otpDigit4.setText(String.valueOf(charArray[3]));
            }
            pinFilled = true;
        }
    }

    @Override
    public void onPurchased(int code) {
        // Callbacks for other campaigns are ignored; for this one, dialog 502 is dismissed before
        // the activity closes.
        if (code == purchase.getCampaignId()) {
            dialogBuilder.dismissDialog(502);
            finish();
        }
    }

    @Override
    public void onFailed(int code, int error, String message) {
        if (code == purchase.getCampaignId()) {
            // After a failure the timeout is armed again, so another OTP is requested if the user
            // does nothing for 60 seconds.
            scheduleTimeout(timeoutHandler);
            dialogBuilder.dismissDialog(502);
            uiHandler.post(() -> {
            });
        }
    }

    @Override
    public void onDismissed(int code) {
        // Only clears the dialog; no timeout is armed here.
        if (code == purchase.getCampaignId()) {
            dialogBuilder.dismissDialog(502);
        }

    }

    final void resendOtp() {
        // Clears every pending timeout before requesting a new OTP; resendOtp itself arms no new
        // timeout.
        timeoutHandler.removeCallbacksAndMessages(null);
        otpManager.purchaseFromCatalog(purchase, plan);
    }

    @Override
    public void onRefresh() {
        scheduleTimeout(timeoutHandler);
        dialogBuilder.dismissDialog(502);
    }

    @Override
    public void onCancelled() {
        scheduleTimeout(timeoutHandler);
        dialogBuilder.dismissDialog(502);

    }
}
