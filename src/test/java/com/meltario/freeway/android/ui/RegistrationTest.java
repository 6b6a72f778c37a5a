package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Phone registration: number entry, the SMS code (typed, from the SMS, resent), external auth, back. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

    private static final String NUMBER = "912345678";

    @After
    public void clearMode() {
        System.clearProperty("freeway.external_auth");
    }

    /** The app opens number entry as it does for a user without a token. */
    private AuthenticateActivity openNumberEntry() {
        Activity launcher = launchApp();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("launcher opened nothing", next);
        return launch(next);
    }

    private Intent sendNumber(AuthenticateActivity auth, String countryCode, String number) {
        ((EditText) auth.findViewById(R.id.country_code_edit_text)).setText(countryCode);
        ((EditText) auth.findViewById(R.id.phone_number_edit_text)).setText(number);
        auth.findViewById(R.id.btn_next).performClick();
        settle();
        return shadowOf(auth).getNextStartedActivity();
    }

    /** Number entry through to the code screen that the number entry opens. */
    private VerificationActivity codeScreen() {
        AuthenticateActivity auth = openNumberEntry();
        Intent next = sendNumber(auth, "+84", "912 345 678");
        assertNotNull("number entry opened nothing", next);
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(auth.isFinishing());
        return launch(next);
    }

    private static void type(VerificationActivity va, String code) {
        int[] ids = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) va.findViewById(ids[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
        va.findViewById(R.id.btn_submit).performClick();
    }

    private static void assertRegistered() {
        assertFalse(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true).isEmpty());
        assertFalse(prefs().getString(PreferenceKey.APP_USER_ID, true).isEmpty());
        assertTrue(prefs().getBoolean(PreferenceKey.IS_REGISTRATION_DONE, true));
    }

    @Test
    public void typedCodeRegistersAndTheFlowContinues() {
        VerificationActivity va = codeScreen();
        String code = server.codeFor(NUMBER);
        assertNotNull("no code was sent to the number", code);
        assertEquals("+84 " + NUMBER, ((android.widget.TextView) va.findViewById(R.id.mobile_number)).getText().toString());

        type(va, code);
        settle();

        assertRegistered();
        assertNull("the code was not used up", server.codeFor(NUMBER));
        assertNull(dialogMessage());
        assertNotNull("the flow stopped after registration", nextStarted(va));
    }

    @Test
    public void codeFromTheSmsRegisters() {
        VerificationActivity va = codeScreen();
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "Your ZRONET code is " + server.codeFor(NUMBER));
        sms.putExtras(extras);
        RuntimeEnvironment.getApplication().sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        settle();

        assertRegistered();
    }

    @Test
    public void wrongCodeShowsTheServerMessage() {
        VerificationActivity va = codeScreen();
        String code = server.codeFor(NUMBER);
        type(va, code.equals("0000") ? "1111" : "0000");
        settle();

        assertTrue(va.dialogBuilder.isDialogShowing(538));
        assertEquals("Invalid verification code", dialogMessage());
        assertTrue(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true).isEmpty());
        assertEquals(va.getString(R.string.submit), ((android.widget.Button) va.findViewById(R.id.btn_submit)).getText().toString());
    }

    @Test
    public void emptyBoxesAreRefusedBeforeSending() {
        AuthenticateActivity auth = openNumberEntry();
        assertNull(sendNumber(auth, " ", NUMBER));
        assertEquals(auth.getString(R.string.enter_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull("a code was requested without a country code", server.codeFor(NUMBER));
        assertFalse(auth.isFinishing());

        VerificationActivity va = codeScreen();
        type(va, server.codeFor(NUMBER).substring(0, 3));
        settle();
        assertEquals(va.getString(R.string.enter_otp), ShadowToast.getTextOfLatestToast());
        assertFalse("the short code was sent", va.dialogBuilder.isDialogShowing(502) || va.dialogBuilder.isDialogShowing(538));
        assertTrue(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true).isEmpty());
    }

    @Test
    public void resendAsksForANewCode() {
        VerificationActivity va = codeScreen();
        assertNotNull(server.codeFor(NUMBER));
        va.findViewById(R.id.resend_otp_text_view).performClick();
        assertTrue(va.dialogBuilder.isDialogShowing(523));
        settle();

        assertFalse(va.dialogBuilder.isDialogShowing(523));
        assertNull(dialogMessage());
        String code = server.codeFor(NUMBER);
        assertNotNull(code);
        assertTrue(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true).isEmpty());
    }

    @Test
    public void externalAuthRegistersByGuid() {
        System.setProperty("freeway.external_auth", "true");
        VerificationActivity va = codeScreen();
        type(va, server.codeFor(NUMBER));
        settle();

        assertFalse(prefs().getString(PreferenceKey.USER_GUID, true).isEmpty());
        assertRegistered();
    }

    @Test
    public void backReturnsToNumberEntryWithTheNumber() {
        VerificationActivity va = codeScreen();
        va.onBackPressed();
        assertTrue(va.isFinishing());
        Intent back = shadowOf(va).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("isResume", false));
        AuthenticateActivity auth = launch(back);
        assertEquals("84", ((EditText) auth.findViewById(R.id.country_code_edit_text)).getText().toString());
        assertEquals(NUMBER, ((EditText) auth.findViewById(R.id.phone_number_edit_text)).getText().toString());
    }
}
