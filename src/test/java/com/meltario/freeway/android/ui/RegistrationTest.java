/*
 * Drives phone registration under Robolectric against the test server from AppTestSupport.
 * openNumberEntry follows the launcher to number entry, sendNumber fills and submits it, and
 * codeScreen builds the code screen from the intent that submission started, keeping its
 * controller in screen. Codes are read back with server.codeFor, then typed with type() or
 * delivered as a Play services SMS broadcast through sms(). Each step that reaches the server is
 * followed by settle() before anything is asserted. assertRegistered checks the three preference
 * entries that a finished registration leaves. The external-auth property and BrandConfig.brand
 * are process-wide, so clearMode resets them after every test.
 */
package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freeway.app.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Phone registration: number entry, the SMS code (typed, from the SMS, resent), external auth, back. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

    /**
     * Key for server.codeFor and the number the code screen must show; codeScreen() types it with
     * spaces, so the app must strip them before the request.
     */
    private static final String NUMBER = "912345678";
    /**
     * Controller of the latest code screen from codeScreen, replaced on each call, so the back
     * test can destroy that screen.
     */
    private ActivityController<VerificationActivity> screen;

    /**
     * Both values are static and changed by several tests; resetting them after each test keeps
     * them from carrying into later tests.
     */
    @After
    public void clearMode() {
        System.clearProperty("freeway.external_auth");
        BrandConfig.brand = BrandConfig.Brand.ZRONET;
    }

    /** The app opens number entry as it does for a user without a token. */
    private AuthenticateActivity openNumberEntry() {
        Activity launcher = launchApp();
        // With no token, the launcher is expected to start number entry first.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("launcher opened nothing", next);
        return launch(next);
    }

    /**
     * Returns null when number entry refused the input or the request failed, as the refusal and
     * server-error tests assert.
     */
    private Intent sendNumber(AuthenticateActivity auth, String countryCode, String number) {
        ((EditText) auth.findViewById(R.id.country_code_edit_text)).setText(countryCode);
        ((EditText) auth.findViewById(R.id.phone_number_edit_text)).setText(number);
        auth.findViewById(R.id.btn_next).performClick();
        // Lets the number request reach the server and its answer be handled before the started
        // intent is read.
        settle();
        return shadowOf(auth).getNextStartedActivity();
    }

    /** Number entry through to the code screen that the number entry opens. */
    private VerificationActivity codeScreen() {
        // The spaced form checks normalisation: the tests look the code up by NUMBER and expect
        // the screen to show it without spaces.
        return codeScreen(openNumberEntry(), "912 345 678");
    }

    private VerificationActivity codeScreen(AuthenticateActivity auth, String number) {
        // The country code is always +84 here; backReturnsToNumberEntryWithTheNumber expects it
        // back in the field without the plus.
        Intent next = sendNumber(auth, "+84", number);
        assertNotNull("number entry opened nothing", next);
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(auth.isFinishing());
        // Built with a controller rather than launch() so the lifecycle can be driven later;
        // setup() takes the screen through create, start and resume.
        screen = Robolectric.buildActivity(VerificationActivity.class, next).setup();
        settle();
        return screen.get();
    }

    /**
     * Puts one character in each of the four boxes and clears the rest, then submits without
     * settling. For example, "123" fills three boxes and leaves the fourth empty, which is how an
     * incomplete code is made; characters past the fourth are dropped.
     */
    private static void type(VerificationActivity va, String code) {
        int[] ids = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) va.findViewById(ids[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
        va.findViewById(R.id.btn_submit).performClick();
    }

    private static void assertRegistered() {
        assertFalse(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        assertFalse(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_USER_ID, true)));
        assertTrue(prefs().getBoolean(PreferenceKey.IS_REGISTRATION_DONE, true));
    }

    @Test
    public void typedCodeRegistersAndTheFlowContinues() {
        VerificationActivity va = codeScreen();
        // null here would mean no code was requested for the number.
        String code = server.codeFor(NUMBER);
        assertNotNull("no code was sent to the number", code);
        assertEquals("+84 " + NUMBER, ((TextView) va.findViewById(R.id.mobile_number)).getText().toString());

        type(va, code);
        settle();

        assertRegistered();
        // A used code is expected to be gone from the server, so it cannot register a second time.
        assertNull("the code was not used up", server.codeFor(NUMBER));
        // The customer id is expected to be the user id with a C in front: user id 42 gives C42.
        assertEquals("C" + prefs().getString(PreferenceKey.APP_USER_ID, true), prefs().getString(PreferenceKey.APP_CUSTOMER_ID, true));
        assertFalse(va.dialogBuilder.isDialogShowing(538));
        assertTrue(server.recorded("analytics").toString().contains("FREEWAY_REGISTER_2"));
        assertEquals(CategoryActivity.class.getName(), nextStarted(va));
        assertTrue(va.isFinishing());
    }

    /** As Play services delivers a retrieved SMS (or its timeout) to the registered receiver. */
    private static void sms(int status, String message) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(status));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        sms.putExtras(extras);
        // The broadcast carries the retriever's send permission as its receiver permission;
        // settle() then runs whatever receiver the code screen registered before the caller
        // asserts. A null message is used for the timeout case.
        RuntimeEnvironment.getApplication().sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        settle();
    }

    @Test
    public void codeFromTheSmsRegisters() {
        codeScreen();
        // The message wraps the real code in the brand's wording; the screen must pick the code
        // out and submit it by itself.
        sms(CommonStatusCodes.SUCCESS, "Your ZRONET code is " + server.codeFor(NUMBER));
        assertRegistered();
    }

    @Test
    public void vietnameseBrandReadsTheVietnameseSms() {
        BrandConfig.brand = BrandConfig.Brand.MOBIFONEGO;
        codeScreen();
        sms(CommonStatusCodes.SUCCESS, "Mã ZRONET của bạn là " + server.codeFor(NUMBER));
        assertRegistered();
    }

    @Test
    public void smsIsReadOnlyWhenItIsOursAndBeforeTheTimeoutUntilResend() {
        VerificationActivity va = codeScreen();
        // An SMS without the brand's wording must be ignored even though it holds a valid code.
        sms(CommonStatusCodes.SUCCESS, "Your bank code is " + server.codeFor(NUMBER));
        assertFalse("a foreign SMS was submitted", va.dialogBuilder.isDialogShowing(502));
        // After the timeout the screen stops reading SMS, so the correct message that follows
        // registers nothing, as the token check shows.
        sms(CommonStatusCodes.TIMEOUT, null);
        sms(CommonStatusCodes.SUCCESS, "Your ZRONET code is " + server.codeFor(NUMBER));
        assertFalse("an SMS after the timeout was submitted", va.dialogBuilder.isDialogShowing(502));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));

        // Resend re-arms SMS reading: the next correct message registers, and the final check
        // confirms that one SMS led to one submission.
        va.findViewById(R.id.resend_otp_text_view).performClick();
        settle();
        sms(CommonStatusCodes.SUCCESS, "Your ZRONET code is " + server.codeFor(NUMBER));
        assertRegistered();
        assertFalse("the SMS was submitted twice", va.dialogBuilder.isDialogShowing(538));
    }

    @Test
    public void wrongCodeShowsTheServerMessage() {
        VerificationActivity va = codeScreen();
        String code = server.codeFor(NUMBER);
        // Chooses a code sure to be wrong: if the server sent 0000, 1111 is typed, otherwise 0000.
        type(va, code.equals("0000") ? "1111" : "0000");
        settle();

        assertTrue(va.dialogBuilder.isDialogShowing(538));
        assertEquals("Invalid verification code", dialogMessage());
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        assertEquals(va.getString(R.string.submit), ((TextView) va.findViewById(R.id.btn_submit)).getText().toString());
    }

    @Test
    public void emptyBoxesAreRefusedBeforeSending() {
        AuthenticateActivity auth = openNumberEntry();
        // A blank country code is refused locally: nothing starts, a toast asks for the number,
        // and the server sends no code.
        assertNull(sendNumber(auth, " ", NUMBER));
        assertEquals(auth.getString(R.string.enter_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull("a code was requested without a country code", server.codeFor(NUMBER));
        assertFalse(auth.isFinishing());

        VerificationActivity va = codeScreen(auth, NUMBER);
        type(va, server.codeFor(NUMBER).substring(0, 3));
        settle();
        assertEquals(va.getString(R.string.enter_otp), ShadowToast.getTextOfLatestToast());
        assertFalse("the short code was sent", va.dialogBuilder.isDialogShowing(502) || va.dialogBuilder.isDialogShowing(538));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
    }

    @Test
    public void resendAsksForANewCode() {
        VerificationActivity va = codeScreen();
        assertNotNull(server.codeFor(NUMBER));
        va.findViewById(R.id.resend_otp_text_view).performClick();
        // Dialog 523 is up while the resend request is in flight and is gone once settle() lets it
        // finish.
        assertTrue(va.dialogBuilder.isDialogShowing(523));
        settle();

        assertFalse(va.dialogBuilder.isDialogShowing(523));
        assertNull(dialogMessage());
        assertNotNull(server.codeFor(NUMBER));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
    }

    @Test
    public void externalAuthRegistersByGuid() {
        System.setProperty("freeway.external_auth", "true");
        VerificationActivity va = codeScreen();
        type(va, server.codeFor(NUMBER));
        settle();

        assertFalse(TextUtils.isEmpty(prefs().getString(PreferenceKey.USER_GUID, true)));
        assertRegistered();
        List<JSONObject> sent = server.recorded("auth/authenticate");
        // The last authenticate request recorded by the server must carry a non-empty value under
        // the key checked here.
        assertFalse(sent.get(sent.size() - 1).optString("appsflyerId").isEmpty());
    }

    @Test
    public void externalWrongCodeShowsTheServerMessageAndResendAsksAgain() {
        System.setProperty("freeway.external_auth", "true");
        VerificationActivity va = codeScreen();
        String code = server.codeFor(NUMBER);
        type(va, code.equals("0000") ? "1111" : "0000");
        settle();
        assertTrue(va.dialogBuilder.isDialogShowing(538));
        assertEquals("Invalid verification code", dialogMessage());
        assertFalse(va.dialogBuilder.isDialogShowing(502));

        va.findViewById(R.id.resend_otp_text_view).performClick();
        assertTrue(va.dialogBuilder.isDialogShowing(523));
        settle();
        assertFalse(va.dialogBuilder.isDialogShowing(523));
        assertNotNull(server.codeFor(NUMBER));
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.USER_GUID, true)));
    }

    @Test
    public void serverErrorsAreShownAndTheScreensStayUsable() {
        AuthenticateActivity auth = openNumberEntry();
        // Forcing 500 on authenticate makes number entry show the forced message, stay open and
        // start nothing.
        server.forceStatus("auth/authenticate", 500);
        assertNull(sendNumber(auth, "+84", NUMBER));
        assertEquals("Forced status", dialogMessage());
        assertFalse(auth.dialogBuilder.isDialogShowing(523));
        assertFalse(auth.isFinishing());
        // With the forced status set back to 0, codeScreen expects the same screen to get a code
        // normally.
        server.forceStatus("auth/authenticate", 0);

        VerificationActivity va = codeScreen(auth, NUMBER);
        // A forced 500 on verify must leave the code screen usable, with its submit label back and
        // no token.
        server.forceStatus("auth/verifyCode", 500);
        type(va, server.codeFor(NUMBER));
        settle();
        assertEquals("Forced status", dialogMessage());
        assertFalse(va.dialogBuilder.isDialogShowing(502));
        assertEquals(va.getString(R.string.submit), ((TextView) va.findViewById(R.id.btn_submit)).getText().toString());
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));

        // A reply that is not the server's JSON (here the plain-text IP page) ends the resend in an error.
        System.setProperty("freeway.base_url", System.getProperty("freeway.public_ip_url") + "?");
        va.findViewById(R.id.resend_otp_text_view).performClick();
        settle();
        // The error shown is the app's generic server-error string, not text from the reply, and
        // dialog 523 must not be left open.
        assertEquals(va.getString(R.string.dialog_server_error_message), dialogMessage());
        assertFalse(va.dialogBuilder.isDialogShowing(523));
    }

    @Test
    public void replyWithANullOperatorIdIsAppliedToTheEnd() throws Exception {
        // Calls the response handler directly with a JSON null operatorId; PHONE_NUMBER is stored
        // first, as number entry would have left it, and registration must still complete.
        prefs().put(PreferenceKey.PHONE_NUMBER, NUMBER, true);
        new RegistrationResponseHandler().handleRegistrationResponse(new JSONObject()
                .put("userId", "u1").put("token", "t1").put("operatorId", JSONObject.NULL));
        assertRegistered();
    }

    @Test
    public void anotherUserStartsAfreshWhileTheSameUserKeepsHisState() {
        VerificationActivity va = codeScreen();
        type(va, server.codeFor(NUMBER));
        settle();
        String first = prefs().getString(PreferenceKey.APP_USER_ID, true);
        prefs().put(PreferenceKey.BALANCE, 500, true);

        // The same number keeps both the user id and the hand-written balance of 500; another
        // number gets a new id and the balance back at 0.
        signInAgain(NUMBER);
        assertEquals(first, prefs().getString(PreferenceKey.APP_USER_ID, true));
        assertEquals(500, prefs().getInt(PreferenceKey.BALANCE, true));

        signInAgain("987654321");
        assertNotEquals(first, prefs().getString(PreferenceKey.APP_USER_ID, true));
        assertEquals(0, prefs().getInt(PreferenceKey.BALANCE, true));
    }

    /** Signs out as the app does, then registers the number on the sign-in screen it opens. */
    private void signInAgain(String number) {
        // forceLogout(true) clears the token and the application starts sign-in, whose intent is
        // then read off the application's started activities.
        BaseFreewayApplication.getInstance().forceLogout(true);
        settle();
        assertTrue(TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        VerificationActivity va = codeScreen(launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), number);
        type(va, server.codeFor(number));
        settle();
        assertRegistered();
    }

    @Test
    public void backReturnsToNumberEntryWithTheNumber() {
        VerificationActivity va = codeScreen();
        // Back finishes the code screen; destroying it through the kept controller then checks
        // that a correct SMS arriving afterwards registers nothing.
        va.onBackPressed();
        assertTrue(va.isFinishing());
        screen.pause().stop().destroy();
        sms(CommonStatusCodes.SUCCESS, "Your ZRONET code is " + server.codeFor(NUMBER));
        assertTrue("the closed screen still read the SMS", TextUtils.isEmpty(prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true)));
        Intent back = shadowOf(va).getNextStartedActivity();
        // The screen started on back is flagged with isResume, and number entry refills the
        // country code without its plus and the number without spaces.
        assertTrue(back.getBooleanExtra("isResume", false));
        AuthenticateActivity auth = launch(back);
        assertEquals("84", ((EditText) auth.findViewById(R.id.country_code_edit_text)).getText().toString());
        assertEquals(NUMBER, ((EditText) auth.findViewById(R.id.phone_number_edit_text)).getText().toString());
    }
}
