/*
 * Sends every API call as an HTTP POST of a JSON body on a four-thread daemon pool. Each endpoint
 * method fixes a path and calls send. send lets an ApiResponseHandler add the token and user id,
 * submits the task and, when async is false, blocks on its Future. The worker joins baseUrl and
 * the path, writes the body and reads the reply. It lets the handler store serverTime, then calls
 * the callback's deliver with the status, the parsed reply and a failure type or exception. post
 * skips the handler entirely.
 */
package com.meltario.freeway.android.api;

import com.common.core.app.CoreApplication;
import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's requests: each one POSTs a JSON body to its own path under the base URL (the
 * system property "freeway.base_url", else R.string.base_url) on a worker thread, and hands the
 * status and parsed reply to the callback. With async false the caller waits until the reply has
 * arrived; the callback still runs on its handler.
 */
public class RequestExecutor {

    private static final String TAG = LogTag.create(LogTag.Module.SPON_LIB, "RequestExecutor");

    /**
     * Four daemon threads, so at most four requests run at once and the pool never keeps the
     * process alive; further requests wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "RequestExecutor");
        t.setDaemon(true);
        return t;
    });

    /**
     * Per-request settings taken from the preferences: addToken puts the stored auth token into the
     * body, addUserId the stored user id. A reply's "serverTime" is kept as CURRENT_SERVER_TIME.
     */
    public static class ApiResponseHandler {
        /**
         * May be null, in which case prepare and onReply do nothing.
         */
        private final AppPreferences preferences;
        private final boolean addToken;
        private final boolean addUserId;

        public ApiResponseHandler(AppPreferences preferences, boolean addToken, boolean addUserId) {
            this.preferences = preferences;
            this.addToken = addToken;
            this.addUserId = addUserId;
        }

        /**
         * Values already in the body win; for example, a body with its own "token" keeps it even
         * when addToken is true.
         */
        void prepare(JSONObject body) throws JSONException {
            if (preferences == null) return;
            if (addToken && !body.has("token"))
                body.put("token", preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true));
            if (addUserId && !body.has("userId"))
                body.put("userId", preferences.getString(AppPreferences.PreferenceKey.APP_USER_ID, true));
        }

        /**
         * Runs on the worker thread before deliver is called, so a callback that reads
         * CURRENT_SERVER_TIME sees the new value.
         */
        void onReply(JSONObject reply) {
            String serverTime = reply != null ? reply.optString("serverTime") : "";
            if (preferences == null || serverTime.isEmpty()) return;
            try {
                // A new SimpleDateFormat on each call, because the class is not thread-safe and
                // replies arrive on several pool threads. The 'Z' is a literal and the zone is set
                // to UTC, so a time without the three millisecond digits fails to parse.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                preferences.put(AppPreferences.PreferenceKey.CURRENT_SERVER_TIME, format.parse(serverTime).getTime(), true);
            } catch (java.text.ParseException e) {
                // An unreadable time leaves the stored value unchanged.
                Logger.debug(TAG, "unreadable serverTime " + serverTime);
            }
        }
    }

    /** Registration: sends the code to a number, or registers a known user (userGUID). */
    public static void authenticate(NetworkCallback<JSONObject> callback, JSONObject body, boolean async,
                                    ApiResponseHandler handler) throws InterruptedException {
        // With async false, this call returns only after the worker's task has finished.
        send("auth/authenticate", callback, body, handler, async);
    }

    public static void verifyCode(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler)
            throws InterruptedException {
        send("auth/verifyCode", callback, body, handler, true);
    }

    public static void externalAuthenticate(NetworkCallback<JSONObject> callback, JSONObject body,
                                            ApiResponseHandler handler) throws InterruptedException {
        send("auth/external/authenticate", callback, body, handler, true);
    }

    public static void externalVerify(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler)
            throws InterruptedException {
        send("auth/external/verify", callback, body, handler, true);
    }

    /** Campaign completion: {token, claimId}. */
    public static void execute(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler,
                               boolean async) throws InterruptedException {
        send("campaign/complete", callback, body, handler, async);
    }

    /** Data top-up of `amount` bytes earned through the reward `type`. */
    public static void executeWithKey(NetworkCallback<JSONObject> callback, String type, String amount,
                                      ApiResponseHandler handler, boolean async) throws InterruptedException {
        // The body is built from type and amount alone, and send still lets the handler add the
        // token or user id.
        JSONObject body = new JSONObject();
        try {
            body.put("type", type);
            body.put("amount", amount);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send("rewards/topup", callback, body, handler, async);
    }

    public static void executePurchase(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler,
                                       boolean async) throws InterruptedException {
        send("billing/purchase", callback, body, handler, async);
    }

    public static void executeOtp(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler,
                                  boolean async) throws InterruptedException {
        send("billing/validate", callback, body, handler, async);
    }

    public static void executeVerify(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler,
                                     boolean async) throws InterruptedException {
        send("billing/verify", callback, body, handler, async);
    }

    public static void verifySubscriptions(NetworkCallback<JSONObject> callback, JSONObject body,
                                           ApiResponseHandler handler, boolean async) throws InterruptedException {
        send("subscriptions/verify", callback, body, handler, async);
    }

    /** Offers near {latitude, longitude}. */
    public static void nearMe(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler)
            throws InterruptedException {
        send("offers/nearby", callback, body, handler, true);
    }

    /** Claims the sponsored offer {campaignId}. */
    public static void claimOffer(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler)
            throws InterruptedException {
        send("offers/claim", callback, body, handler, true);
    }

    /** The top-up amounts, their ranges and the balance limit. */
    public static void topUpAmounts(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler)
            throws InterruptedException {
        send("topup/amounts", callback, body, handler, true);
    }

    /** The offer catalogue of the user whose token the body carries. */
    public static void catalog(NetworkCallback<JSONObject> callback, JSONObject body, ApiResponseHandler handler)
            throws InterruptedException {
        send("catalog", callback, body, handler, true);
    }

    /** The roaming data packs of the line {deviceId}, with whether each is active. */
    public static void activePacks(NetworkCallback<JSONObject> callback, JSONObject body) throws InterruptedException {
        // Passes no handler, so the body gets no token or user id and a reply's serverTime is not
        // stored.
        send("mpcc/activePacks", callback, body, null, true);
    }

    /**
     * Fire-and-forget: no handler, never blocks, and the Future is dropped; AnalyticsEvent sends
     * through here.
     */
    public static void post(String path, JSONObject body, NetworkCallback<JSONObject> callback) {
        submit(path, body, callback, null);
    }

    private static void send(String path, NetworkCallback<JSONObject> callback, JSONObject body,
                             ApiResponseHandler handler, boolean async) throws InterruptedException {
        // A null body is sent as an empty object, after the handler has had the chance to fill it.
        if (body == null) body = new JSONObject();
        if (handler != null) {
            try {
                handler.prepare(body);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        Future<?> future = submit(path, body, callback, handler);
        if (!async) {
            try {
                // Only ExecutionException is caught, so an interrupt while waiting reaches the
                // endpoint's caller as InterruptedException.
                future.get();
            } catch (ExecutionException e) {
                Logger.error(e);
            }
        }
    }

    private static Future<?> submit(final String path, final JSONObject body, final NetworkCallback<JSONObject> callback,
                                    final ApiResponseHandler handler) {
        // The body becomes text here, before the task is queued, so changes the caller makes to
        // the JSONObject afterwards are not sent.
        final String json = body != null ? body.toString() : "{}";
        return executor.submit(() -> {
            int status = 0;
            String url = null;
            try {
                // Leading slashes of the path are stripped and baseUrl always ends in exactly one,
                // so a base ending in "api" and the path "/analytics" join as "api/analytics".
                url = baseUrl() + path.replaceFirst("^/+", "");
                // onRequest sees the final URL and body text before any connection is opened.
                if (callback != null) callback.onRequest(url, json);
                HttpURLConnection connection;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so a 3xx status reaches the callback as
                    // HTTP_ERROR with the redirect's own body.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    status = connection.getResponseCode();
                } catch (IOException e) {
                    Logger.debug(TAG, "no connection to " + url + ": " + e);
                    if (callback != null) callback.deliver(status, null, NetworkCallback.FailureType.NO_NETWORK, null);
                    return;
                }
                // For 4xx and 5xx the body comes from the error stream, which may be null; read
                // turns null into an empty string.
                String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                // A blank body gives a null reply; a body that is not JSON throws JSONException,
                // which is caught below and delivered as an exception with the real status.
                JSONObject reply = text.trim().isEmpty() ? null : new JSONObject(text);
                Logger.debug(TAG, path + " -> " + status);
                // The handler sees the reply whatever the status, so a serverTime in an error
                // reply is stored too.
                if (handler != null) handler.onReply(reply);
                if (callback != null) {
                    // Only 2xx counts as success: a 404 delivers its parsed reply with HTTP_ERROR,
                    // a 200 delivers it with no failure type, and a null reply is still wrapped in
                    // a Response.
                    callback.deliver(status, new Response<>(reply), status >= 200 && status < 300 ? null : NetworkCallback.FailureType.HTTP_ERROR, null);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "request " + url + " failed: " + e);
                if (callback != null) callback.deliver(status, null, null, e);
            }
        });
    }

    private static String baseUrl() {
        String base = System.getProperty("freeway.base_url");
        // An empty property is treated like a missing one and falls back to the resource.
        if (base == null || base.isEmpty()) {
            base = CoreApplication.getContext().getString(R.string.base_url);
        }
        // Adds a slash only when one is missing, so the base and the path are always joined with
        // exactly one slash.
        return base.endsWith("/") ? base : base + "/";
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // read with a non-empty buffer returns at least one byte or -1, so the loop ends only
            // at the end of the stream.
            for (int n; (n = stream.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            // Decodes as UTF-8, whatever charset the server declares.
            return buffer.toString("UTF-8");
        }
    }
}
