/*
 * Sends the app's authentication request, bringing up the SDK first when it is not initialized.
 * authenticate either goes straight to sendAuthRequest or first stores eligibility logic type
 * 1004. In that second case it also resets and disables the SDK and hands itself to the init and
 * start callbacks. sendAuthRequest posts the device, app and attribution fields from buildParams
 * through RequestExecutor.authenticate. It uses an AuthRequestCallback bound to the current
 * activity's dialog builder. The services it needs are fetched once from ServiceLocator in the
 * constructor.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.text.TextUtils;

import com.common.core.app.CoreApplication;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.DeviceIds;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.model.NotificationModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Authenticator {

    /**
     * Created when the class loads, so SdkWrapper, AppPreferences and BranchManager must already
     * be obtainable from ServiceLocator at that point.
     */
    private static Authenticator instance = new Authenticator();

    public static Authenticator getInstance() {
        return instance;
    }

    static final String tag = LogTag.create(LogTag.Module.COMMON_UI, Authenticator.class.getSimpleName());
    protected Handler handler = new Handler();
    protected RequestExecutor.ApiResponseHandler requestOptions;
    SdkWrapper sdk;
    AppPreferences preferences;
    AuthListener listener;

    private BranchManager branchManager;

    public Authenticator() {
        sdk = ServiceLocator.get(SdkWrapper.class);
        preferences = ServiceLocator.get(AppPreferences.class);
        branchManager = ServiceLocator.get(BranchManager.class);
        // One response-options object is built here and reused for every auth request.
        requestOptions = new RequestExecutor.ApiResponseHandler(preferences, false, false);
    }


    public interface AuthListener {
        void onAuthenticated();

        void onAuthFailed();
    }

    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    public void authenticate() {
        if (!sdk.isInitialized()) {
            // store eligibility logic type 1004 before the sdk is initialized
            List logicTypes = new ArrayList();
            // List.toString stores this as the text [1004].
            logicTypes.add(1004);
            preferences.put(AppPreferences.PreferenceKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, logicTypes.toString(), true);

            sdk.reset();
            sdk.setEnabled(false);

            Logger.debug(tag, "before authenticate, Going to initialize sdk");
            // Init and start both begin here with callbacks that hold this instance; this branch
            // does not call sendAuthRequest itself.
            sdk.init(new SdkInitCallback(this));
            sdk.start(new SdkStartCallback(this), false);
        } else {
            sendAuthRequest();
        }
    }

    public void sendAuthRequest() {
        // Any exception while building the dialog or sending is printed and swallowed, so the
        // caller gets no sign that the request was not made.
        try {
            DialogBuilder dialogListener = BaseFreewayApplication.getInstance()
                    .createAlertDialog(BaseFreewayApplication.currentActivity);

            RequestExecutor.authenticate(new AuthRequestCallback(this, null, dialogListener, BaseFreewayApplication.currentActivity, false),
                    buildParams(),
                    true,
                    requestOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject buildParams() {
        JSONObject json = new JSONObject();
        try {
            // The device id is sent both as userGUID and as deviceSecret; isTestUser and
            // countryCode "84" are fixed values.
            json.put("userGUID", DeviceIds.getDeviceId(CoreApplication.getContext()));
            json.put("isTestUser", true);
            json.put("countryCode", "84");
            json.put("advertiserId", AppUtils.getAdvertiserId());
            json.put("deviceSecret", DeviceIds.getDeviceId(CoreApplication.getContext()));
            json.put("readFromDevice", true);
            json.put("appVersion", AppUtils.getAppVersion(CoreApplication.getContext()));

            if (preferences.getBoolean(AppPreferences.PreferenceKey.IS_SANDBOX_KEY, true)) {
                json.put("sandboxKey", preferences.getString(AppPreferences.PreferenceKey.SANDBOX_KEY, true));
            }

            String appKey = BrandConfig.getClientId(preferences);
            // Optional fields (appKey, imei, clevertapId, appsflyerId) are left out when empty
            // instead of being sent blank.
            if (!TextUtils.isEmpty(appKey)) {
                json.put("appKey", appKey);
            }

            String imei = AppUtils.getImei(CoreApplication.getContext());
            if (!TextUtils.isEmpty(imei)) {
                json.put("imei", imei);
            }

            // mark users referred through Branch
            if (branchManager != null && branchManager.hasIdentity()) {
                json.put("referredUser", NotificationModel.ReferralSource.BRANCH.name());
            }
            json.put("isRootDevice", AppUtils.isRootDevice());

            String clevertapId = AppUtils.getCleverTapId(CoreApplication.getContext());
            if (!TextUtils.isEmpty(clevertapId))
                json.put("clevertapId", clevertapId);

            String appsflyerId = AppUtils.getAppsFlyerId(CoreApplication.getContext());
            if (!TextUtils.isEmpty(appsflyerId))
                json.put("appsflyerId", appsflyerId);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }
}
