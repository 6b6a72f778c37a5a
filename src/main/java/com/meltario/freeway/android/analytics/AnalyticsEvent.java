/*
 * Builds analytics events as JSON and posts them to PATH through RequestExecutor.post, with no
 * callback. The enums are name sets used as event names, parameter keys and targets. The instance
 * methods, trackVerificationScreen and the other analytics classes all go through post. A static
 * suspended flag and held list, guarded by the list's lock, decide whether post sends at once or
 * queues the event until setSuspended(false) flushes it.
 */
package com.meltario.freeway.android.analytics;

import com.meltario.freeway.android.api.RequestExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's analytics. Each event is posted to the backend as
 * {"event": name, "params": {...}, "target": destination or scope, "time": millis}.
 * While suspended, events are held and sent in order once resumed.
 */
public class AnalyticsEvent {

    /**
     * RequestExecutor strips the leading slash, so this path resolves directly under the base URL.
     */
    static final String PATH = "/analytics";

    public enum Param {
        advertiserId, apps_datarewards_available, apps_datarewards_displayed, apps_sponsored_available,
        apps_sponsored_displayed, apps_subscription_available, apps_subscription_displayed, beforeLogin,
        cachedServerTime, campaignId, claimId, claimedOn, code, completedOn, country, expiredReason,
        failureReason, httpStatus, imei, installationPath, isTestUser, isWebviewSupported, mcc, mnc,
        mpccError, newVersion, offerExpiryTime, oldVersion, operatorId, operatorName, packageName,
        pausedSubs, price, productid, purchasedId, reason, roaming, screenName, serverTime, status,
        statusCode, type, url, web_sponsored_available, web_sponsored_displayed,
        web_subscription_available, web_subscription_displayed
    }

    public enum ParamKey {action, amount, automatic, reason, screenName, skippedAtScreen, state, totalAmount, type}

    public enum Key {campaignId, failureReason, productid, purchasedId, reason, status, statusCode, type}

    public enum Property {
        advertiserId, automatic, failureReason, imei, isNewUser, isRootDevice, isRunningInParallelSpace,
        isTestUser, mcc, mnc, operatorName, referer, screenName, secretDeviceId
    }

    public enum Event {CATALOG, ENTERED_PIN}

    public enum EventName {
        APP_VERSION, FRAUD_ACTIVITY_DETECTED, FREEWAY_LAUNCH, FREEWAY_REGISTER_2, FREEWAY_REGISTER_2_EXTRA,
        FREEWAY_REGISTER_FAIL, MPCC, PREREGISTER_SCREEN
    }

    public enum EventType {
        CREDITS_EARNED, ENTERED_PIN, PURCHASE_FAIL, PURCHASE_NEW_2, PURCHASE_OTP_SCREEN,
        PURCHASE_OTP_VERIFICATION, PURCHASE_REQUEST, PURCHASE_STATUS, SUBSCRIPTION_INTRODUCTION_DONE
    }

    public enum Type {CAMPAIGN_COMPLETED, PURCHASE_STATUS, UNSUBSCRIBE}

    public enum Screen {PhoneVerification, WELCOME}

    public enum ScreenName {PurchaseVerification}

    public enum ScreenState {open, close}

    public enum LogoutReason {API, INVALID_HASH, MANUAL}

    /**
     * Events queued while suspended; the list is also the lock for suspended, so the flag and the
     * list change together.
     */
    private static final List<JSONObject> held = new ArrayList<>();
    /**
     * False at start, so events go out at once until setSuspended(true) is called.
     */
    private static boolean suspended;

    public static void setSuspended(boolean suspend) {
        List<JSONObject> pending;
        synchronized (held) {
            suspended = suspend;
            // Suspending only sets the flag; events already queued are neither sent nor dropped.
            if (suspend) {
                return;
            }
            // The queue is copied and emptied under the lock, and the sends happen outside it, so
            // post on other threads does not wait while the backlog is submitted.
            pending = new ArrayList<>(held);
            held.clear();
        }
        // Held events are sent in the order they were posted, each keeping the time field set when
        // it was built.
        for (JSONObject event : pending) {
            RequestExecutor.post(PATH, event, null);
        }
    }

    /** The phone-verification screen was shown; externalAuth tells which sign-in mode it is in. */
    public static void trackVerificationScreen(boolean externalAuth) {
        Map<String, Object> params = new HashMap<>();
        params.put(Property.screenName.toString(), Screen.PhoneVerification.toString());
        params.put("externalAuth", externalAuth);
        post("SCREEN_VIEW", params, null);
    }

    public void identify(Map<String, ?> traits) {
        post("IDENTIFY", traits, null);
    }

    /**
     * track, send, report and logEvent all do the same thing: the enum's name() becomes the event
     * name, and the three-argument forms add the target's name.
     */
    public void track(Enum<?> event, Map<String, ?> params) {
        post(event.name(), params, null);
    }

    public void track(Enum<?> event, Map<String, ?> params, Enum<?> target) {
        post(event.name(), params, target);
    }

    public void send(Enum<?> event, Map<String, ?> params) {
        post(event.name(), params, null);
    }

    public void send(Enum<?> event, Map<String, ?> params, Enum<?> target) {
        post(event.name(), params, target);
    }

    public void report(Enum<?> event, Map<String, ?> params) {
        post(event.name(), params, null);
    }

    public void logEvent(Enum<?> event, Map<String, ?> params) {
        post(event.name(), params, null);
    }

    public void logEventTo(Enum<?> event, Map<String, ?> params, Enum<?> target) {
        post(event.name(), params, target);
    }

    static void post(String name, Map<String, ?> params, Enum<?> target) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", name);
            // A null params map becomes an empty object, so every body has a "params" key.
            event.put("params", params != null ? new JSONObject(params) : new JSONObject());
            if (target != null) {
                event.put("target", target.name());
            }
            // The time is taken when the event is built, not when it is sent, so held events
            // report when they happened.
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // An event that cannot be built is dropped without logging.
            return;
        }
        synchronized (held) {
            // The flag is read under the same lock setSuspended uses, so each event is either
            // queued before a flush copies the list or sent directly.
            if (suspended) {
                held.add(event);
                return;
            }
        }
        RequestExecutor.post(PATH, event, null);
    }
}
