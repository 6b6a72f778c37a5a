/*
 * Acts as the process-wide application object: onCreate registers the service registrars, looks up
 * shared managers, wraps the default crash handler, creates notification channels and starts two
 * background threads last. Each logout path runs onLogout, which calls clearUserSession to wipe
 * stored session preferences and in-memory caches. The path then opens sign-in, re-authenticates
 * silently for MyData, shows a dialog, or stores an error code. The static fields currentActivity,
 * finishBroadcastEnabled and processAccessDenied are plain statics that several paths read and
 * write.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.common.core.app.CoreApplication;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.analytics.ErrorReporter;
import com.meltario.freeway.android.analytics.LogoutAnalytics;
import com.meltario.freeway.android.notification.ActionReceiver;
import com.meltario.freeway.android.operatorbilling.OperatorPurchaseManager;
import com.meltario.freeway.android.ui.CrashHandler;
import com.meltario.freeway.android.ui.UiState;
import com.meltario.freeway.res.Messages;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.vpn.config.VpnAppConfig;

/**
 * The app's Application: registers services, installs the crash handler, starts the AppUtils
 * initialisation threads and owns every logout, sign-in and upgrade path. finishBroadcastEnabled is
 * shared with the logout dialog classes.
 */
public class BaseFreewayApplication extends CoreApplication {

    private static final String logTag = LogTag.create(LogTag.Module.SPON_LIB, "BaseFreewayApplicationLib");
    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    private static BaseFreewayApplication instance;

    /**
     * Fetched from ServiceLocator in onCreate after MainServiceRegistrar is registered; stopTimers
     * checks it for null, but clearUserSession does not.
     */
    protected PurchaseManager catalogManager;
    /**
     * Only read here, through isStarted.
     */
    protected boolean started;

    /**
     * Used by handleForcedLogout both to decide whether a dialog can be shown and as the preferred
     * context for a silent sign-in; a null value turns both off.
     */
    public static UiState currentActivity;
    // Set when the running app processes could not be queried
    public static boolean processAccessDenied;
    /**
     * Starts true; while it is false, sendFinishBroadcast drops every finish broadcast, including
     * the one sent by clearUserSession.
     */
    public static boolean finishBroadcastEnabled = true;

    /**
     * Registered in onCreate right after super.onCreate.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleTracker(this);

    public static BaseFreewayApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getInstance already returns this while CoreApplication
        // initialises.
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // Must come before the PurchaseManager lookup below, which reads from these registrations.
        ServiceLocator.register(new MainServiceRegistrar(this));

        catalogManager = ServiceLocator.get(PurchaseManager.class);

        // The existing default handler is wrapped only if it is not already a CrashHandler, so
        // repeated setup never nests a CrashHandler in another. The previous handler is passed on
        // to the new one.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(handler instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, handler));
        }

        initNotificationChannels();
        ActionReceiver.register(this);
        // Runs after both the PurchaseManager lookup and the crash handler setup, so a failure
        // here is already covered by the CrashHandler.
        ServiceLocator.get(OperatorPurchaseManager.class).uploadPendingIfAuthorized();

        if (BrandConfig.isPhilippinesBrand()) {
            RoamFreeSetup.init();
        }

        // If the package lookup fails, the VPN app uid is left unset and only an error is logged.
        initVpnUid();
        // Registered after the VPN uid is set and before BrandConfig.initAnalytics, which reads
        // AppPreferences from ServiceLocator.
        ServiceLocator.register(new ServiceRegistrar(this));
        BrandConfig.initAnalytics(ServiceLocator.get(AppPreferences.class));
        // The two threads start last, after every registration, so they can use any registered
        // service; they run alongside whatever follows onCreate.
        new AppContextInitThread(this).start();
        new BackgroundInitThread(this).start();
    }

    /**
     * Reads the uid of this app's own package, with flags 0, and hands it to VpnAppConfig.
     */
    private void initVpnUid() {
        try {
            int uid = getPackageManager().getApplicationInfo(getPackageName(), 0).uid;
            VpnAppConfig.setAppUid(uid);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, "Package Name Not Found.");
        }
    }

    /**
     * Creates two channels: one named after the app at default importance, and "Notifications" at
     * high importance.
     */
    private void initNotificationChannels() {
        String mainChannelGroupId = AppConstants.MAIN_CHANNEL_GROUP_ID;
        String mainChannelGroup = AppUtils.getAppName(this);
        int mainChannelGroupImportance = NotificationManager.IMPORTANCE_DEFAULT;
        AppUtils.createNotificationChannel(mainChannelGroupId, mainChannelGroup, mainChannelGroupImportance);

        String notificationChannelId = AppConstants.NOTIFICATION_CHANNEL_ID;
        String notificationChannelName = "Notifications";
        int notificationChannelImportance = NotificationManager.IMPORTANCE_HIGH;
        AppUtils.createNotificationChannel(notificationChannelId, notificationChannelName, notificationChannelImportance);
    }

    // Returns true when listing the running app processes is denied
    protected boolean checkProcessAccess() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean denied = false;

        try {
            am.getRunningAppProcesses();
            processAccessDenied = false;
        } catch (SecurityException e) {
            denied = true;
            processAccessDenied = true;
        }

        return denied;
    }

    /**
     * Nothing is checked; passing null turns off the logout dialog and makes silent sign-in use
     * the application context.
     */
    public static void setCurrentActivity(UiState activity) {
        BaseFreewayApplication.currentActivity = activity;
    }

    /**
     * Managers are looked up from ServiceLocator on every call rather than cached.
     */
    public void stopTimers() {

        Logger.debug(logTag, "Timers Stopped");

        // Each timer is stopped only when its manager is non-null.
        if (catalogManager != null) {
            catalogManager.stopCatalogRefreshTimer();
            Logger.debug(logTag, "Catalog refresh timer stopped");
        }

        ContactsManager contactsManager = ServiceLocator.get(ContactsManager.class);
        WhatsAppManager whatsAppManager = ServiceLocator.get(WhatsAppManager.class);
        PromoManager promoManager = ServiceLocator.get(PromoManager.class);
        UserStatsManager userStatsManager = ServiceLocator.get(UserStatsManager.class);

        if (contactsManager != null) {
            contactsManager.stopTimer();
        }
        if (whatsAppManager != null) {
            whatsAppManager.stopTimer();
        }
        if (promoManager != null) {
            promoManager.stopTimer();
        }
        if (userStatsManager != null) {
            userStatsManager.stopTimer();
        }
        if (DebugConfig.isDebugBuild()) {

        }
        // For the two Vietnam brands the operator purchase timer is disabled as well.
        if(BrandConfig.isVietnamMainBrand() || BrandConfig.isVietnamDataBrand()) {
            OperatorPurchaseManager operatorPurchaseManager = ServiceLocator.get(OperatorPurchaseManager.class);
            operatorPurchaseManager.disableTimer();
        }
    }

    /**
     * Non-MyData brands store the code under SILENT_LOGOUT_ERROR_CODE, where handleForcedLogout
     * reads it as its fallback. MyData tracks an API logout and re-authenticates instead.
     */
    public void logoutWithErrorCode(Context context, int errorCode) {
        // The session is cleared before the code is stored. Example: code 1 stored here makes a
        // later handleForcedLogout called with no codes read 1 and show the sandbox-key texts.
        onLogout(context);

        if (!BrandConfig.isVietnamDataBrand()) {
            AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
            preferences.put(AppPreferences.PreferenceKey.SILENT_LOGOUT_ERROR_CODE, errorCode, true);
        } else {
            LogoutAnalytics.trackLogout(AnalyticsEvent.LogoutReason.API);
            reauthenticate();
        }
    }

    /**
     * Passes a null reason, so for MyData nothing is tracked but re-authentication still happens,
     * since null is not INVALID_HASH.
     */
    void logoutSilently(Context context) {
        launchSignIn(context, null);
    }

    /**
     * Non-MyData brands open the authenticate action with CLEAR_TOP. MyData tracks the reason only
     * when non-null, and re-authenticates for every reason except INVALID_HASH.
     */
    void launchSignIn(Context context, AnalyticsEvent.LogoutReason event) {
        // Clears the session before deciding between the sign-in screen and re-authentication.
        onLogout(context);

        if (!BrandConfig.isVietnamDataBrand()) {
            Intent login = new Intent();
            // The extra marks the launch as a sign-in request for the screen that handles the
            // authenticate action.
            login.putExtra("com.meltario.freeway.android.extra.sign.in.request", true);
            login.setAction("com.meltario.sponsered.open.authenticate.zronet");
            login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With no screen open the sign-in starts from the application, in a new task.
            if (!(context instanceof Activity)) login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(login);
        } else {
            if (event != null) {
                LogoutAnalytics.trackLogout(event);
            }
            // Example: a MANUAL or null reason re-authenticates; only INVALID_HASH leaves the user
            // signed out with no new attempt.
            if (event != AnalyticsEvent.LogoutReason.INVALID_HASH) {
                reauthenticate();
            }
        }
    }

    /**
     * Same as handleForcedLogout with invalidHash false.
     */
    public void forceLogout(boolean silent, int... errorCode) {
        handleForcedLogout(silent, false, errorCode);
    }

    /**
     * Only the first varargs element is used. A null or empty errorCode falls back to the stored
     * SILENT_LOGOUT_ERROR_CODE. Branches are tried in order: silent; MyData with an invalid hash
     * or unfinished registration; a dialog when an activity with a dialog builder is current and
     * the app is in the foreground; otherwise logoutWithErrorCode.
     */
    public void handleForcedLogout(boolean silent, boolean invalidHash, int... errorCode) {
        // The stored code is read first and then overridden. Example: errorCode {5, 1} yields 5,
        // and no arguments yield the stored value.
        Context context = getContext();
        AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
        int errCode = preferences.getInt(AppPreferences.PreferenceKey.SILENT_LOGOUT_ERROR_CODE, true);

        if (errorCode != null && errorCode.length > 0) {
            errCode = errorCode[0];
        }

        // The silent branch wins even when invalidHash is true, and uses the MANUAL reason, so
        // MyData tracks it and re-authenticates.
        if (silent) {
            launchSignIn(currentActivity != null ? currentActivity : context, AnalyticsEvent.LogoutReason.MANUAL);
        } else if (BrandConfig.isVietnamDataBrand() && (invalidHash || !preferences.getBoolean(AppPreferences.PreferenceKey.IS_REGISTRATION_DONE, true))) {
            // An invalid hash passes INVALID_HASH, which stops re-authentication. Unfinished
            // registration passes null, which skips tracking but still re-authenticates.
            launchSignIn(context, invalidHash ? AnalyticsEvent.LogoutReason.INVALID_HASH : null);
        } else if (currentActivity != null && currentActivity.dialogBuilder != null && AppUtils.isAppInForeground(context, context.getPackageName())) {
            // Suppresses the finish broadcast so the current activity stays up to show the dialog.
            // LogoutDialogRunnable and LogoutDialogClickListener set it back to true.
            finishBroadcastEnabled = false;
            onLogout(context);
            int messageID = Messages.StringKeys.dialog_invalid_access_token_message;
            int causeID = Messages.StringKeys.error_cause_logging_out_invalid_token;

            // Only code 1 selects the sandbox-key texts; any other value keeps the invalid-token
            // texts.
            if (errCode == 1) {
                messageID = Messages.StringKeys.dialog_invalid_sandbox_key_message;
                causeID = Messages.StringKeys.error_cause_logging_out_invalid_sandbox_key;
            }

            final String message = AppUtils.getString(messageID);
            // The dialog must be built on the UI thread, so it is posted to the current activity.
            currentActivity.runOnUiThread(new LogoutDialogRunnable(this, invalidHash, context, message));

            // The error is reported right after posting, possibly before the dialog has appeared.
            ErrorReporter.getInstance().report(messageID, causeID);
        } else {
            // Reached when there is no current activity, it has no dialog builder, or the app is
            // in the background.
            logoutWithErrorCode(context, errCode);
        }
    }

    /**
     * All MyData re-authentication paths go through the Authenticator singleton.
     */
    private void reauthenticate() {
        Authenticator.getInstance().authenticate();
    }

    /**
     * A null activity yields null rather than a builder.
     */
    public DialogBuilder createAlertDialog(Activity activity) {
        return activity == null ? null : new DialogBuilder(activity);
    }

    /**
     * The force-upgrade flag is stored before the activity starts, so the launched screen can read
     * it.
     */
    public void forceUpgrade(Context context) {
        onLogout(context);

        Intent messageIntent = new Intent();
        messageIntent.setAction("com.meltario.sponsered.open.launcher.activity_freeway_2.0.zronet");
        // NEW_TASK is always set, since context may be the application rather than an activity.
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
        preferences.put(AppPreferences.PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE, true, true);

        context.startActivity(messageIntent);
    }

    /**
     * Resets session preferences to their signed-out defaults: operator codes to -1, OPERATOR_TYPE
     * to NOT_SUPPORTED's name, LOCATION_PREFERENCE to "current". catalogManager is dereferenced,
     * so onCreate must have run first. The finish broadcast is sent only for non-MyData brands.
     */
    protected void clearUserSession(Context context) {
        AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
        preferences.put(AppPreferences.PreferenceKey.IS_REGISTRATION_DONE, false, true);
        preferences.put(AppPreferences.PreferenceKey.COUNTRY_CODE, null, true);
        preferences.put(AppPreferences.PreferenceKey.PHONE_NUMBER, null, true);
        preferences.put(AppPreferences.PreferenceKey.COUNTRY_NAME, null, true);
        preferences.put(AppPreferences.PreferenceKey.COUNTRY_ISO, null, true);
        preferences.put(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, null, true);
        preferences.put(AppPreferences.PreferenceKey.APP_CUSTOMER_ID, null, true);
        preferences.put(AppPreferences.PreferenceKey.LAST_CATALOG_UPDATE_TIME, null, true);
        preferences.put(AppPreferences.PreferenceKey.IS_KEEP_ME_LOGIN_CHECKED, false, true);
        preferences.put(AppPreferences.PreferenceKey.MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON, null, true);
        preferences.put(AppPreferences.PreferenceKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, 0L, true);
        preferences.put(AppPreferences.PreferenceKey.DEVICE_VERSION, null, true);
        preferences.put(AppPreferences.PreferenceKey.PENDING_TOPUP_ID, 0, true);
        preferences.put(AppPreferences.PreferenceKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
        preferences.put(AppPreferences.PreferenceKey.PENDING_TOPUP_AMOUNT, 0d, true);
        preferences.put(AppPreferences.PreferenceKey.PENDING_TOPUP_DATA_AMOUNT, null, true);
        preferences.put(AppPreferences.PreferenceKey.OPERATOR_ID_FOR_DENOMINATION, null, true);
        preferences.put(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, 0, true);
        preferences.put(AppPreferences.PreferenceKey.ATT_OPERATOR_CODE, -1, true);
        preferences.put(AppPreferences.PreferenceKey.VERIZON_OPERATOR_CODE, -1, true);
        preferences.put(AppPreferences.PreferenceKey.IS_FIRST_TIME_ON_HOME_SCREEN, true, true);
        preferences.put(AppPreferences.PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, false, true);
        preferences.put(AppPreferences.PreferenceKey.IS_ROAMING_ENABLED, false, true);
        preferences.put(AppPreferences.PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, false, true);
        preferences.put(AppPreferences.PreferenceKey.OPERATOR_TYPE, OperatorType.NOT_SUPPORTED.name(), true);
        preferences.put(AppPreferences.PreferenceKey.LOCATION_PREFERENCE, "current", true);
        preferences.put(AppPreferences.PreferenceKey.USER_GUID, null, true);

        // Uses the application context from getContext, not the context passed in.
        VpnAppConfig.clear(getContext(), true);

        // MyData screens stay open because MyData re-authenticates in place instead of returning
        // to sign-in.
        if (!BrandConfig.isVietnamDataBrand()) {
            sendFinishBroadcast(context);
        }
        // In-memory caches are cleared after the stored preferences.
        catalogManager.clearCatalog();
        UserDataCache.getInstance().clear();
        OfferCompletionTracker.getInstance().reset();
    }

    /**
     * Timers are stopped before other screens are told to finish. The given activity is then
     * finished directly.
     */
    public void finishAndLogout(Activity activity) {
        // Does not clear the session; it only stops timers, asks other screens to finish and
        // closes this one.
        stopTimers();
        sendFinishBroadcast(activity);
        activity.finish();
    }

    /**
     * Every logout, sign-in and upgrade path calls it first: it clears the signed-in user's session.
     */
    protected void onLogout(Context context) {
        clearUserSession(context);
    }

    /**
     * Does nothing while finishBroadcastEnabled is false. The broadcast is local to this process.
     */
    protected void sendFinishBroadcast(Context context) {
        // The flag is static, so a dialog pending in any activity suppresses broadcasts from every
        // caller.
        if (finishBroadcastEnabled) {
            Intent intent = new Intent("com.meltario.freeway.android.action.finish.self_freeway_2.0.zronet");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Same as CoreApplication's getContext, exposed under this class.
     */
    public static Context getAppContext() {
        return getContext();
    }

}
