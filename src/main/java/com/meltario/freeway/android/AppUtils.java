/*
 * Static helpers, apart from a context, an advertising id and a few flags kept in static fields.
 * Most read settings through the AppPreferences bound in ServiceLocator, so that binding must come
 * first. Context-based helpers use the context given to initWithContext, else CoreApplication's.
 * UI work such as toasts is posted to the main looper, while initInBackground must run off it.
 * applyLocale changes the process default locale, which later language lookups then read.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.common.core.app.CoreApplication;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freewaysdk.android.OperatorType;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the app's screens and services: device facts, settings read through
 * AppPreferences, toasts, notifications and resources looked up by name.
 */
public class AppUtils {

    private static final String TAG = LogTag.create(LogTag.Module.SPON_LIB, "AppUtils");

    /** Set once the analytics SDK has been initialised (BrandConfig.initAnalytics). */
    public static volatile boolean analyticsInitialized;

    /**
     * volatile so a context set on one thread is seen by helpers on any other; null until
     * initWithContext runs.
     */
    private static volatile Context appContext;
    /**
     * Null until initInBackground succeeds or setAdvertiserId is called.
     */
    private static volatile String advertiserId;

    /** Choices the user made on the VPN consent screens. */
    public enum Flags {
        IS_NOTIFICATION_DIALOG_OK_SELECTED, IS_SYSTEM_DIALOG_CONTINUE, IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED;

        /**
         * Each enum constant is one process-wide object, so the value is shared by every caller
         * and lost when the process ends.
         */
        private volatile boolean value;

        public void set(boolean value) {
            this.value = value;
        }
    }

    public enum OfferTabType {
        EXPLORE, NEAR_ME, ACTIVE, HISTORY, NOTIFICATION, OFFER_LINK_NOTIFICATION
    }

    public enum Region {
        /**
         * Lower-case, so its name() gives the language code "vi" directly.
         */
        vi
    }

    /** Hands the text on as it is. */
    public static String decode(String text) {
        return text;
    }

    /** Gives AppUtils the application context; until then the CoreApplication context is used. */
    public static void initWithContext(Context context) {
        // Only the application context is kept, so this static field never holds on to an
        // Activity.
        appContext = context.getApplicationContext();
    }

    /** Reads the advertising id, a blocking Play-services call, so it runs off the main thread. */
    public static void initInBackground() {
        try {
            // On failure the stored id keeps its previous value.
            setAdvertiserId(AdvertisingIdClient.getAdvertisingIdInfo(context()).getId());
        } catch (Exception e) {
            Logger.debug(TAG, "advertising id unavailable: " + e);
        }
    }

    private static Context context() {
        // Null when neither initWithContext nor CoreApplication.onCreate has run; callers then
        // throw on first use.
        return appContext != null ? appContext : CoreApplication.getContext();
    }

    private static AppPreferences preferences() {
        // Null until a registrar binds AppPreferences; the helpers below use it without a check.
        return ServiceLocator.get(AppPreferences.class);
    }

    public static String getAdvertiserId() {
        return advertiserId;
    }

    public static void setAdvertiserId(String id) {
        advertiserId = id;
    }

    public static String getAppVersion(Context context) {
        try {
            // Null only when the package manager cannot find this app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName(Context context) {
        // The label shown in the launcher, resolved from the app's resources.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getInstallationPath(Context context, String packageName) {
        try {
            // Path of the installed APK, or null when that package is not installed.
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Null when the IMEI cannot be read (no phone, or READ_PHONE_STATE not granted). */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives null too.
            return tm == null ? null : tm.getImei();
        } catch (SecurityException | UnsupportedOperationException e) {
            return null;
        }
    }

    /** True when an su binary is installed or the system was signed with test keys. */
    public static boolean isRootDevice() {
        // A file named su in any one of the four folders is enough.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        // Build.TAGS may be null, which counts as no test keys.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /**
     * A cloning app runs this app inside its own data folder, e.g.
     * /data/data/com.clone.app/parallel/0/com.our.app, so the path names another package.
     */
    public static boolean isRunningInParallelSpace() {
        String ownPackage = context().getPackageName();
        // Example: /data/user/0/com.our.app splits into data, user, 0 and com.our.app; only the
        // last matches the pattern and it starts with our package, so the result is false.
        for (String part : context().getApplicationInfo().dataDir.split("/")) {
            // startsWith rather than equals, so a segment that extends our package name counts as
            // ours.
            if (part.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+") && !part.startsWith(ownPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The CleverTap user's id: null, as CleverTap's instance needs its install-referrer library,
     * which the build leaves out (its obfuscated a.a.a clashes with the Branch stand-in's package).
     */
    public static String getCleverTapId(Context context) {
        return null;
    }

    /** The id that the AppsFlyer SDK keeps for this install. */
    public static String getAppsFlyerId(Context context) {
        // Read from the AppsFlyer SDK singleton for the given context.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /** AppsFlyer is started only once analytics has been initialised. */
    public static boolean isAppsFlyerEnabled() {
        // Mirrors analyticsInitialized, so it turns true only after that flag is set.
        return analyticsInitialized;
    }

    public static void createNotificationChannel(String id, String name, int importance) {
        // Notification channels exist only from Android 8.0 (API 26); on earlier versions this
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second one.
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    /** Heads-up notifications exist from Android 5.0 on. */
    public static boolean shouldUseHeadsUpNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNotificationActive(NotificationManager manager, int id) {
        // getActiveNotifications lists only this app's notifications and needs Android 6.0;
        // matching is by id alone, so the tag is ignored.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the notification posted with this id and no tag.
     */
    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /** The app's launcher icon. */
    public static int getNotificationIcon() {
        return context().getApplicationInfo().icon;
    }

    public static int getLayoutId(String name) {
        // Resolves the resource by name at run time; returns 0 when none exists.
        return context().getResources().getIdentifier(name, "layout", context().getPackageName());
    }

    public static int getViewId(String name) {
        // The same name lookup for view ids; 0 when no such id exists.
        return context().getResources().getIdentifier(name, "id", context().getPackageName());
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    /** The string in the given language, e.g. getString(R.string.app_name, "vi"). */
    public static String getString(int resId, String language) {
        // Copying the configuration leaves the app's own resources in their current language.
        Configuration config = new Configuration(context().getResources().getConfiguration());
        config.setLocale(new Locale(language));
        // A new context per call, so the language applies to this lookup only.
        return context().createConfigurationContext(config).getString(resId);
    }

    /** debugOnly toasts are shown only while debugging is enabled. Safe from any thread. */
    public static void showToast(final String message, final int duration, boolean debugOnly) {
        // Checked on the calling thread, so a suppressed debug toast posts nothing.
        if (debugOnly && !DebugSettings.isDebugEnabled()) {
            return;
        }
        // A Toast needs a looper thread, so showing is always posted to the main looper, even from
        // it; the toast appears after the current main-thread work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context(), message, duration).show();
            }
        });
    }

    public static void showToast(int resId, int duration, boolean debugOnly) {
        // The resource is resolved on the caller's thread before posting.
        showToast(getString(resId), duration, debugOnly);
    }

    public static void logApiDuration(long endTime, long startTime, String api) {
        // Example: end 1500, start 1200 and api "login" log "login took 300 ms", at VERBOSE level
        // only.
        Logger.debug(TAG, api + " took " + (endTime - startTime) + " ms");
    }

    /** Uses the stored locale, or the default language when none is stored. */
    public static void applyLocale(String locale, String defaultLanguage, Activity activity) {
        Locale chosen = new Locale(TextUtils.isEmpty(locale) ? defaultLanguage : locale);
        // Changes the process-wide default, so later Locale.getDefault calls, including those in
        // getDefaultLanguage and getPreferredLanguage, report this choice rather than the device
        // setting.
        Locale.setDefault(chosen);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(chosen);
        // Applies the locale to this activity's resources, so strings loaded afterwards use it.
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /** Vietnamese for the Vietnamese brands, otherwise the device language. */
    public static String getDefaultLanguage(AppPreferences preferences) {
        // Example: a non-Vietnamese brand on a device set to French gives "fr", unless applyLocale
        // has already changed the default.
        return BrandConfig.isVietnamMainBrand() || BrandConfig.isVietnamDataBrand() ? Region.vi.name()
                : Locale.getDefault().getLanguage();
    }

    public static String getPreferredLanguage() {
        // Reads the current default, which applyLocale may have replaced.
        return Locale.getDefault().getLanguage();
    }

    /** Shows a screen in the user's language; called before its onCreate. */
    public static void configureActivity(Activity activity) {
        // CURRENT_ACTIVE_LOCALE has no default, so until a locale is stored the brand's default
        // language is applied.
        AppPreferences preferences = preferences();
        applyLocale(preferences.getString(AppPreferences.PreferenceKey.CURRENT_ACTIVE_LOCALE, true),
                getDefaultLanguage(preferences), activity);
    }

    /** The launcher is a full-screen splash. */
    public static void prepareLauncher(Activity activity) {
        // Hides the status bar for this window.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static String getDeviceInfo() {
        // Joins Build's manufacturer, model and release text into one line.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /** Keeps the digits and a leading +, e.g. "+84 90-123" gives "+8490123". */
    public static String formatPhoneNumber(String phone) {
        // The lookahead spares only a + at position 0: "84+90" gives "8490", and " +84" gives "84"
        // because the leading space moves the plus off position 0.
        return phone == null ? null : phone.replaceAll("(?!^\\+)[^0-9]", "");
    }

    /** The number with its country code, or null when no number is stored. */
    public static String getPhoneNumber(AppPreferences preferences) {
        String phone = preferences.getString(AppPreferences.PreferenceKey.PHONE_NUMBER, true);
        String code = preferences.getString(AppPreferences.PreferenceKey.COUNTRY_CODE, true);
        // Example: code "+84" and phone "90123" give "+8490123"; with no code stored, just
        // "90123".
        return TextUtils.isEmpty(phone) ? null : (code == null ? "" : code) + phone;
    }

    /** Brings the analytics profile of a registered user up to date with the stored number. */
    public static void syncPhoneNumber(AppPreferences preferences, String phone) {
        Map<String, Object> params = new HashMap<>();
        // Both values come from the store: the user id as Identity and the full stored number as
        // Phone.
        params.put("Identity", preferences.getString(AppPreferences.PreferenceKey.APP_USER_ID, true));
        params.put("Phone", getPhoneNumber(preferences));
        // Throws NullPointerException when AnalyticsEvent has not been bound.
        ServiceLocator.get(AnalyticsEvent.class).identify(params);
    }

    public static Map<String, Object> createParams(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    public static boolean isTestUser(AppPreferences preferences) {
        // IS_TEST_USER has no default, so an unset flag reads false.
        return preferences.getBoolean(AppPreferences.PreferenceKey.IS_TEST_USER, true);
    }

    public static boolean isSubscriptionFlow(AppPreferences preferences) {
        // False until the flag has been stored as true.
        return preferences.getBoolean(AppPreferences.PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, true);
    }

    public static boolean isRoamFreeEnabled(AppPreferences preferences) {
        // Same rule: an unset flag reads false.
        return preferences.getBoolean(AppPreferences.PreferenceKey.IS_ROAMING_ENABLED, true);
    }

    public static boolean isLoggedIn() {
        // A stored, non-empty auth token means logged in, so logging out has to remove or empty
        // it.
        return !TextUtils.isEmpty(preferences().getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true));
    }

    /**
     * Brands that register the phone number later (after a device login) do not ask at launch, nor
     * does RoamFree, whose launcher asks only once its operator and connection checks pass.
     */
    public static boolean isLoginOnLaunchEnabled() {
        return !BrandConfig.isPhoneRegistrationRequired() && !BrandConfig.isPhilippinesBrand();
    }

    /** Closes the loading dialog and opens the number-entry screen. */
    public static void showLogin(DialogBuilder dialogs) {
        // The loading dialog is dismissed first so it does not remain behind the new screen.
        dialogs.dismissDialog(502);
        // Started by action name from a non-Activity context, which needs FLAG_ACTIVITY_NEW_TASK.
        context().startActivity(new Intent("com.meltario.sponsered.open.authenticate.zronet")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The operator type stored for this user, a name of OperatorType. */
    public static String getOperatorType() {
        // Unset reads as NOT_SUPPORTED's name, the key's default.
        return preferences().getString(AppPreferences.PreferenceKey.OPERATOR_TYPE, true);
    }

    /** The stored operator type of the given number; null without a number or a known type. */
    public static OperatorType getOperatorType(String phone) {
        // The number only gates the result; the type returned is the stored one, whatever the
        // number.
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        try {
            // An unknown name gives IllegalArgumentException and a null one NullPointerException;
            // both map to null.
            return OperatorType.valueOf(getOperatorType());
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** An operator is supported once the server named its operator id. */
    public static boolean isSupportedOperator() {
        // Unset reads 0, so false; a stored 0 or negative id counts as unsupported too.
        return preferences().getInt(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true) > 0;
    }

    /** RoamFree: the roaming data pack is active. */
    public static boolean isActivated() {
        return MpccActivationManager.getInstance().isActive();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // The setting is 1 when on; a missing setting reads 0, so false.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isDataRoamingEnabled(Context context) {
        // Same rule for data roaming: 0 or missing means off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
    }

    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing or no network is active, as well as when the network
        // is not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void startService(Context context, Class<?> service) {
        // From Android 8.0 on, this throws IllegalStateException if the app is in the background.
        context.startService(new Intent(context, service));
    }

    public static void openPlayStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            // The market: link needs a store app; without one, the ActivityNotFoundException leads
            // to the web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public static boolean isActivityUnavailable(Activity activity) {
        // A null activity counts as unavailable, so callers can pass a screen that may be gone.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** True when the named package runs a process the user is looking at. */
    public static boolean isAppInForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or process list gives false.
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            // processName must equal the package exactly, so a separate ":name" process of that
            // package does not count.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /** The process name (package) of the first foreground process, or null. */
    public static String getForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            // Returns the first foreground entry in the list's order; any others are ignored.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return process.processName;
            }
        }
        return null;
    }

    /**
     * The price of the given bytes at dataRate, a price per MB. Example: rate "2.5" and 10 MB give
     * 25.0. A missing or unreadable rate gives 0.
     */
    public static double computeAmount(String dataRate, long bytes) {
        try {
            // Bytes are divided by 1048576 to get MB. Example: "2.5" and 524288 bytes (0.5 MB)
            // give 1.25; null throws NullPointerException and bad text NumberFormatException, and
            // both are caught.
            return Double.parseDouble(dataRate) * bytes / (1024d * 1024d);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    // Registration hooks: the reply's settings are already in the store and its services when these
    // run; onRegistrationResponse loads the new user's catalogue, the others only record the step.
    public static void applyClientConfig(ClientConfig config, AppPreferences preferences) {
        Logger.debug(TAG, "client config applied");
    }

    public static void onRegistrationResponse() {
        // Throws NullPointerException when PurchaseManager has not been bound.
        ServiceLocator.get(PurchaseManager.class).refreshCatalog();
    }

    public static void onUserIdentityUpdated() {
        Logger.debug(TAG, "user identity updated");
    }

    public static void syncUserSettings(AppPreferences preferences) {
        // Reads APP_USER_ID only to name the user in the debug log.
        Logger.debug(TAG, "user settings synced for " + preferences.getString(AppPreferences.PreferenceKey.APP_USER_ID, true));
    }

    public static void applyProxyConfig(AppPreferences preferences) {
        Logger.debug(TAG, "proxy settings applied");
    }
}
