/*
 * Handles SMS Retriever broadcasts for a SmsRetrieverHelper and reads and writes that helper's
 * callback and canStartSmsRetriever fields. On a success status it extracts a one-time code and
 * passes it to the callback when both exist. A timeout re-allows starting and drops the callback,
 * and any other status only re-allows starting.
 */
package com.meltario.freeway.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.lib.R;

import java.util.Locale;

class SmsBroadcastReceiver extends BroadcastReceiver {
    final SmsRetrieverHelper helper;

    SmsBroadcastReceiver(SmsRetrieverHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(SmsRetrieverHelper.logTag, "otpReceiver Broadcast onReceive called.");
        // Broadcasts with any other action are ignored silently.
        if (intent != null && SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                Logger.debug(SmsRetrieverHelper.logTag, "BroadcastReceiver onReceive status: " + smsRetrieverStatus.getStatusCode());
                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        Logger.debug(SmsRetrieverHelper.logTag, "Received SMS message");
                        String otpCode = extractOtp(message);
                        Logger.debug(SmsRetrieverHelper.logTag, "Received OTP, length: " + otpCode.length());
                        // An empty code, from a message that did not match or was too short, is
                        // dropped. After success canStartSmsRetriever stays false, unlike in the
                        // timeout and default branches.
                        if (helper.callback != null && !TextUtils.isEmpty(otpCode)) {
                            helper.callback.onOtpReceived(otpCode);
                            return;
                        }
                        return;
                    case CommonStatusCodes.TIMEOUT:
                        Logger.debug(SmsRetrieverHelper.logTag, "SMS retriever get timeout");
                        helper.canStartSmsRetriever = true;
                        // With the callback cleared, a code that arrives later is not delivered
                        // until register sets the callback again.
                        helper.callback = null;
                        return;
                    default:
                        helper.canStartSmsRetriever = true;
                        return;
                }
            }
            // Every switch branch returns, so this line runs only when the extras bundle is null.
            Logger.debug(SmsRetrieverHelper.logTag, "Intent extras is null. This shouldn't happen.");
        }
    }

    /**
     * Returns "" rather than null when nothing matches, so the caller can safely call length() on
     * the result.
     */
    private String extractOtp(String message) {
        if (message == null || TextUtils.isEmpty(message)) {
            return "";
        }
        // Matching ignores case because the message and both key strings are lowercased with the
        // default locale, so the returned code is lowercase as well.
        String lowerCase = message.toLowerCase(Locale.getDefault());
        boolean isSmsCondition = false;
        // Vietnam brands first try the Vietnamese-region app name and validation word; if these do
        // not both appear, the default strings are tried below.
        if (BrandConfig.isVietnamMainBrand() || BrandConfig.isVietnamDataBrand()) {
            String region = AppUtils.Region.vi.toString();
            isSmsCondition = lowerCase.contains(AppUtils.getString(R.string.app_name, region).toLowerCase(Locale.getDefault())) && lowerCase.contains(AppUtils.getString(R.string.validation_word_for_otp_code_message, region).toLowerCase(Locale.getDefault()));
            Logger.debug(SmsRetrieverHelper.logTag, "Inside examplebrand block, is sms condition matched => " + isSmsCondition);
        }
        if (!isSmsCondition) {
            isSmsCondition = lowerCase.contains(AppUtils.getString(R.string.app_name).toLowerCase(Locale.getDefault())) && lowerCase.contains(AppUtils.getString(R.string.validation_word_for_otp_code_message).toLowerCase(Locale.getDefault()));
        }
        if (isSmsCondition) {
            // the code is the first four characters of the message's last word
            String[] splitMessageArray = lowerCase.split(" ");
            if (splitMessageArray != null && splitMessageArray.length > 0) {
                try {
                    // For example, a last word of "4821." yields "4821", while a last word shorter
                    // than four characters throws and yields "".
                    return splitMessageArray[splitMessageArray.length - 1].substring(0, 4);
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return "";
                } catch (Exception e) {
                    // Any other exception falls through to the final return of "".
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
