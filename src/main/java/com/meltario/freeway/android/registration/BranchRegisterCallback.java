/*
 * Handles the result of the ad-tracker identity call made during registration. On success, for a
 * new user, outside a parallel space, it records that the register event was sent and then sets a
 * second identity on BranchManager based on the country.
 */
package com.meltario.freeway.android.registration;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.text.CaseConverter;

import org.json.JSONObject;

class BranchRegisterCallback implements BranchManager.ResultListener {
    final RegistrationResponseHandler registrationHandler;
    final JSONObject response;
    final AppPreferences store;
    final BranchManager branchManager;

    BranchRegisterCallback(RegistrationResponseHandler registrationHandler,
                           JSONObject response,
                           AppPreferences store,
                           BranchManager branchManager) {
        this.registrationHandler = registrationHandler;
        this.response = response;
        this.store = store;
        this.branchManager = branchManager;
    }

    @Override
    public void onResult(boolean success) {
        // All three conditions must hold. A missing "isNewUser" key reads as false, so responses
        // without it never trigger the event.
        if (success && response.optBoolean("isNewUser") && !AppUtils.isRunningInParallelSpace()) {
            store.put (AppPreferences.PreferenceKey.BRANCH_REGISTER_EVENT_SENT, true, true);
            String countryName = store.getString (AppPreferences.PreferenceKey.COUNTRY_NAME, true);

            // The identity is a fixed prefix plus the stored country name in upper case, so a
            // stored "kenya" ends the identity with "KENYA".
            String identity = "FREEWAY_REGISRATION_" + CaseConverter.convert(countryName, CaseConverter.Mode.UPPER_CASE);
            Logger.debug (RegistrationResponseHandler.TAG, "sending register event to branch: " + identity);
            branchManager.setIdentity(identity);
        }
    }
}
