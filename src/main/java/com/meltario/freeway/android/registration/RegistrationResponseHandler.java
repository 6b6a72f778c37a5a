/*
 * Applies a registration response to app state. It updates the client config, stores the auth
 * token and user ids in AppPreferences and passes them to VpnSession, hands the response to
 * ConfigHandler, and stops an active proxy. When the user id changes, it resets per-user state and
 * restarts the session. It then saves the customer, test-user, profile and subscription flags,
 * reapplies proxy config, stores operator codes, and sets the ad-tracker identity through a
 * BranchRegisterCallback. Identify and register analytics events follow, then the cache refresh,
 * and last the decision on whether registration is done. A static method reports registration
 * failures to analytics.
 */
package com.meltario.freeway.android.registration;

import android.text.TextUtils;
import android.util.Log;

import com.common.lib.util.Cipher;
import com.core.lib.util.DeviceIds;
import com.common.core.di.ServiceLocator;
import com.common.core.app.CoreApplication;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppPreferences.PreferenceKey;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.CacheManager;
import com.meltario.freeway.android.ClientConfig;
import com.meltario.freeway.android.ConfigHandler;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ProxyManager;
import com.meltario.freeway.android.SettingsManager;
import com.meltario.freeway.android.UserSessionManager;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.analytics.AnalyticsTarget;
import com.meltario.freeway.android.environment.Environment;
import com.meltario.freeway.android.operatorbilling.OperatorPurchaseManager;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.vpn.session.VpnSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrationResponseHandler {
    /**
     * Also used by BranchRegisterCallback for its debug log. The value comes from Cipher.encode
     * when the class loads.
     */
    static final String TAG = Cipher.encode(Cipher.Source.SPON_LIB, "RegisterationResponseHandler");

    /**
     * Order matters here: updateUserIdentity writes APP_USER_ID before registerWithAdTracker and
     * sendIdentifyEvent read it back from the store. Missing keys fall back to optString's empty
     * string and optBoolean's false.
     */
    public void handleRegistrationResponse(JSONObject response) {
        AppPreferences store = ServiceLocator.get (AppPreferences.class);
        ClientConfig clientConfig = ServiceLocator.get (ClientConfig.class);
        clientConfig.update (response.optJSONObject("clientConfig"));
        AppUtils.applyClientConfig (clientConfig, store);

        // optString gives an empty string when "userId" is missing, and VpnSession receives that
        // value unchanged. The identity update below is skipped in that case.
        String newUserId = response.optString("userId");

        VpnSession.setUserId (newUserId);
        AnalyticsEvent.setSuspended (false);

        ProxyManager proxyManager = ServiceLocator.get (ProxyManager.class);

        // isNull is true for a missing key and for an explicit JSON null, so the bonus message is
        // stored only when a real value is present.
        if (!response.isNull("installBonus")) {
            store.put (PreferenceKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, response.optString("installBonus"), true);
        }

        // A missing "token" stores an empty string and sets it on VpnSession, replacing any
        // earlier token.
        String authToken = response.optString("token");

        store.put (PreferenceKey.APP_AUTH_TOKEN, authToken, true);
        VpnSession.setAuthToken (authToken);

        ServiceLocator.get (ConfigHandler.class).handle (response, true);

        // An active proxy is stopped at this point. applyProxySettings later reapplies proxy
        // config only when the response carries a "proxy" object.
        if (proxyManager.isActive()) {
            proxyManager.stop();
        }

        AppUtils.onRegistrationResponse();
        UserSessionManager.getInstance().reset();
        // Only a non-empty user id updates the stored identity and initializes the session. With
        // an empty id, APP_USER_ID keeps its earlier value.
        if (!TextUtils.isEmpty(newUserId)) {
            boolean isTestUser = response.optBoolean("isTestUser");

            updateUserIdentity(store, newUserId, isTestUser);

            //initialize the session manager
            UserSessionManager usessionManager = UserSessionManager.getInstance();
            usessionManager.initialize(isTestUser, newUserId);
        }

        AppUtils.onUserIdentityUpdated();
        AppUtils.syncUserSettings (store);

        // customerId falls back to userId when it is missing, null or empty. For example,
        // {"userId":"u1","customerId":""} stores "u1".
        String customerId = response.optString("customerId");
        if (response.isNull("customerId") || TextUtils.isEmpty(customerId)) {
            customerId = response.optString("userId");
        }
        store.put(PreferenceKey.APP_CUSTOMER_ID, customerId, true);

        store.put (PreferenceKey.IS_TEST_USER, response.optBoolean("isTestUser"), true);
        // The null fallback stores null, not an empty string, when "profile" is missing.
        store.put (PreferenceKey.USER_PROFILE, response.optString ("profile", null), true);

        store.put (PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, response.optBoolean("isSubscriptionSupported"), true);

        applyProxySettings(response, proxyManager, store);

        storeOperatorCodes(response, store);
        registerWithAdTracker(response, store);
        sendIdentifyEvent(response.optBoolean("isNewUser"), store);
        sendRegisterEvents(response.optBoolean("isNewUser"), store);

        refreshTasks();

        // When phone registration is required, registration counts as done only if a phone number
        // is already stored. Otherwise it is always marked done.
        if (BrandConfig.isPhoneRegistrationRequired()) {
            boolean isRegistrationDone = store.getString(AppPreferences.PreferenceKey.PHONE_NUMBER, true) != null;
            store.put (PreferenceKey.IS_REGISTRATION_DONE, isRegistrationDone, true);
        } else {
            store.put (PreferenceKey.IS_REGISTRATION_DONE, true, true);
        }
    }

    private void refreshTasks() {
        ServiceLocator.get (CacheManager.class).refresh();
    }

    /**
     * Compares ids without regard to case, so "ABC" replacing "abc" is not a user change. A stored
     * id of null counts as a change, because equalsIgnoreCase(null) is false.
     */
    private void updateUserIdentity (AppPreferences store, String newUserId, boolean isTestUser) {
        boolean userChanged = false;
        String oldUserId = store.getString (PreferenceKey.APP_USER_ID, true);

        if (!newUserId.equalsIgnoreCase(oldUserId)) {
            userChanged = true;
        }

        // Without required phone registration, SHOW_INTRO becomes true on a user change and false
        // otherwise. This means a returning user's intro flag is cleared.
        if (!BrandConfig.isPhoneRegistrationRequired()) {
            store.put (PreferenceKey.SHOW_INTRO, userChanged, true); // reset to show the intro screen for the new user
        }

        if (userChanged) {
            resetUserState (store);
            // A first registration, with no earlier id, only resets state. The session is torn
            // down and restarted only when switching from one user to another, and
            // handleRegistrationResponse initializes the session again afterwards in both cases.
            if (!TextUtils.isEmpty(oldUserId)) {
                //tear down the session
                UserSessionManager.getInstance().tearDown(false, true);

                //initialize the session manager for the new user
                UserSessionManager usessionManager = UserSessionManager.getInstance();
                usessionManager.initialize(isTestUser, newUserId);
                UserSessionManager.getInstance().start();
            }
        }

        // Written last so the comparison above still sees the previous id.
        store.put (PreferenceKey.APP_USER_ID, newUserId, true);
    }

    /**
     * Clears the balance, the in-progress upload count, reward and campaign id lists, and the
     * register-event flag checked in BranchRegisterCallback. It then resets SettingsManager. For
     * brands with operator billing or phone registration, it also clears pending subscriptions and
     * resets OperatorPurchaseManager.
     */
    private void resetUserState (AppPreferences store) {
        store.put (PreferenceKey.BALANCE, 0, true );
        store.put (PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, 0, true );
        store.put (PreferenceKey.BRANCH_REGISTER_EVENT_SENT, false, true);
        store.put (PreferenceKey.EXTERNAL_REWARD_IDS, null, true);
        store.put (PreferenceKey.EXTERNAL_SPONSORED_OFFER_IDS, null, true);
        store.put (PreferenceKey.LAST_HIT_TIME_FOR_PAUSE_SUBSCRIPTION, 0l, true);
        // The force-eligible flag follows the operator type of the stored phone number: true for
        // SPONSORED, false for other types, and true when no type is found.
        OperatorType opType = AppUtils.getOperatorType(store.getString(PreferenceKey.PHONE_NUMBER, true));
        if (opType != null) {
            store.put (PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, opType == OperatorType.SPONSORED, true);
        } else {
            store.put (PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true, true );
        }
        store.put (PreferenceKey.EXPIRED_SOON_CAMPAIGN_IDS, null, true);
        store.put (PreferenceKey.OPERATOR_ID_FOR_FORCE_ELIGIBLE, 3006, true);

        SettingsManager.getInstance().reset();

        if (BrandConfig.isOperatorBillingEnabled() || BrandConfig.isPhoneRegistrationRequired()) {
            store.put (PreferenceKey.PENDING_SUBSCRIPTION_MCP_IDS, null, true );
            ServiceLocator.get(OperatorPurchaseManager.class).reset();
        }
    }

    /**
     * Sets the ad-tracker identity to the user id just stored. The callback then decides whether
     * to send the country-based register identity. Nothing happens when ServiceLocator returns no
     * BranchManager.
     */
    private void registerWithAdTracker (JSONObject response, final AppPreferences store) {
        final BranchManager branchManager = ServiceLocator.get (BranchManager.class);

        if (branchManager != null) {
            branchManager.setIdentityWithCallback(store.getString (PreferenceKey.APP_USER_ID, true),
                    new BranchRegisterCallback(this, response, store, branchManager));
        }
    }

    /**
     * -1 marks a code that is missing or not an integer, so only codes that are present overwrite
     * stored ones. For example, {"att":12} updates ATT_OPERATOR_CODE to 12 and leaves
     * VERIZON_OPERATOR_CODE as it was.
     */
    private void storeOperatorCodes(JSONObject response, AppPreferences store) {
        JSONObject jobj = response.optJSONObject("operatorId");
        if (jobj != null) {
            int attCode = jobj.optInt("att", -1);
            int verizonCode = jobj.optInt("verizon", -1);

            if (attCode != -1)
                store.put (PreferenceKey.ATT_OPERATOR_CODE, attCode, true);
            if (verizonCode != -1)
                store.put (PreferenceKey.VERIZON_OPERATOR_CODE, verizonCode, true);
        }
    }

    /**
     * The "proxy" object only gates the call. Its contents are not passed on, because
     * applyProxyConfig receives just the store.
     */
    private void applyProxySettings(JSONObject response, ProxyManager proxyManager, AppPreferences store) {
        if (response.has("proxy")) {
            JSONObject jobj = response.optJSONObject("proxy");

            if (jobj != null) {
                AppUtils.applyProxyConfig(store);
            }
        }
    }

    /**
     * Only new users are identified. With GUID identity enabled, the stored GUID is sent if
     * present and Phone carries a fixed string. Otherwise the real phone number is sent when one
     * is available.
     */
    private void sendIdentifyEvent(boolean newUser, AppPreferences store) {
        if (newUser) {
            AnalyticsEvent analytics = ServiceLocator.get (AnalyticsEvent.class);
            Map<String, Object> params = new HashMap<>();

            params.put ("Identity", store.getString(PreferenceKey.APP_USER_ID, true));

            if (Environment.isGuidIdentityEnabled()) {
                String guid = store.getString(PreferenceKey.USER_GUID, true);
                if (!TextUtils.isEmpty(guid)) {
                    params.put("UserGUID", guid);
                }
                params.put ("Phone",  "XXXXXXXXXX");
            } else {
                String phoneNumber = AppUtils.getPhoneNumber(store);

                if (!TextUtils.isEmpty(phoneNumber)) {
                    params.put("Phone",  phoneNumber);
                }
            }

            params.put("DeviceInfo", AppUtils.getDeviceInfo());
            params.put("Prefered Language", AppUtils.getPreferredLanguage());
            params.put( AnalyticsEvent.Property.isTestUser.toString(), AppUtils.isTestUser(store));

            analytics.identify (params);
        }
    }

    /**
     * Static, so it needs no handler instance. A null advertiser id or an empty IMEI is sent as an
     * empty string, and the event goes to every destination.
     */
    public static void sendRegistrationFailure(String failReason) {
        String advId = AppUtils.getAdvertiserId();
        String imeiStr = AppUtils.getImei(CoreApplication.getContext());
        AnalyticsEvent analytics = ServiceLocator.get (AnalyticsEvent.class);
        Map<String, Object> params = new HashMap<>();

        params.put (AnalyticsEvent.Property.advertiserId.toString(), advId == null ? "" : advId );
        params.put (AnalyticsEvent.Property.imei.toString(), !TextUtils.isEmpty(imeiStr) ? imeiStr : "");
        params.put (AnalyticsEvent.Property.isRootDevice.toString(), AppUtils.isRootDevice());
        params.put (AnalyticsEvent.Property.failureReason.toString(), failReason);

        analytics.track (AnalyticsEvent.EventName.FREEWAY_REGISTER_FAIL, params, AnalyticsTarget.Destination.All);
    }

    /**
     * Runs for every registration, new user or not, with isNewUser carried as a property. It
     * builds three payloads: params, with user fields plus the common device fields, goes to the
     * Freeway destination; facebookParams goes to CleverTap; commonParams alone goes to CleverTap
     * as the EXTRA event.
     */
    private void sendRegisterEvents(boolean newUser, AppPreferences store) {
        /*
        * Send register events with the device and user properties:
        */

        String advId = AppUtils.getAdvertiserId();
        String imeiStr = AppUtils.getImei(CoreApplication.getContext());
        String ref = store.getString(PreferenceKey.FREEWAY_INSTALLED_REFFEREL, true);
        String opName = Fonts.getOperatorName(CoreApplication.getContext());
        String mccMnc[] = Fonts.getMccMnc(CoreApplication.getContext());
        AnalyticsEvent analytics = ServiceLocator.get (AnalyticsEvent.class);

        Map<String, Object> commonParams = new HashMap<>();
        commonParams.put (AnalyticsEvent.Property.advertiserId.toString(), advId == null ? "" : advId );
        commonParams.put (AnalyticsEvent.Property.imei.toString(), !TextUtils.isEmpty(imeiStr) ? imeiStr : "");
        commonParams.put (AnalyticsEvent.Property.isRootDevice.toString(), AppUtils.isRootDevice());

        Map<String, Object> params = new HashMap<>();
        params.put (AnalyticsEvent.Property.isTestUser.toString(), AppUtils.isTestUser(store));
        params.put (AnalyticsEvent.Property.referer.toString(), ref);
        params.put (AnalyticsEvent.Property.isRunningInParallelSpace.toString(), AppUtils.isRunningInParallelSpace());
        params.put (AnalyticsEvent.Property.isNewUser.toString(), newUser);
        // The secret device id is skipped when there is no context, and an IOException only drops
        // that one field.
        if (CoreApplication.getContext() != null) {
            try {
                params.put (AnalyticsEvent.Property.secretDeviceId.toString(), DeviceIds.getSecretDeviceId(CoreApplication.getContext()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Add common params to the event-specific ones.
        params.putAll(commonParams);

        // Built separately and never merged with commonParams, so this payload carries no
        // advertiser id, IMEI or root flag.
        Map <String, Object> facebookParams = AppUtils.createParams(AnalyticsEvent.Property.referer.toString(), ref);
        facebookParams.put (AnalyticsEvent.Property.isTestUser.toString(), AppUtils.isTestUser(store));
        facebookParams.put (AnalyticsEvent.Property.isNewUser.toString(), newUser);

        // The operator name is added to both payloads only when it is non-empty.
        if (!TextUtils.isEmpty(opName)) {
            params.put(AnalyticsEvent.Property.operatorName.toString(), opName);
            facebookParams.put (AnalyticsEvent.Property.operatorName.toString(), opName);
        }

        if ( null != mccMnc && mccMnc.length > 0) {
            params.put(AnalyticsEvent.Property.mcc.toString(), mccMnc[0]);
            params.put(AnalyticsEvent.Property.mnc.toString(), mccMnc[1]);

            facebookParams.put(AnalyticsEvent.Property.mcc.toString(), mccMnc[0]);
            facebookParams.put(AnalyticsEvent.Property.mnc.toString(), mccMnc[1]);
        }

        analytics.track (AnalyticsEvent.EventName.FREEWAY_REGISTER_2, params, AnalyticsTarget.Destination.Freeway);
        analytics.track (AnalyticsEvent.EventName.FREEWAY_REGISTER_2, facebookParams, AnalyticsTarget.Destination.CleverTap);

        analytics.track (AnalyticsEvent.EventName.FREEWAY_REGISTER_2_EXTRA, commonParams, AnalyticsTarget.Destination.CleverTap);

        Log.i (TAG, "VA FRES");
    }
}
