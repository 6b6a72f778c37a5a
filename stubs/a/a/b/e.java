// Stand-in for the Branch referral SDK's main class (obfuscated a.a.b.e): identity, sessions, install params and credits.
package a.a.b;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class e {

    public interface e_2 {
        void a(JSONObject result, i error);
    }

    public interface g {
        void a(a.a.a.a_2 linkProperties, a.a.b.b.b_2 content, i error);
    }

    public interface f {
        void a(boolean changed, i error);
    }

    public interface b_2 {
        void a(String url, i error);
    }

    private static e instance;
    /** Credits earned by this install and not yet redeemed, as the referral service holds them. */
    private static int balance;

    private String identity;
    private boolean sessionStarted;
    private int loadedCredits;
    private final JSONObject installParams = new JSONObject();

    /** Adds earned referral credits, as the service does when an invited friend completes a referral. */
    public static synchronized void addCredits(int credits) {
        balance += credits;
    }

    public static synchronized e b(Context context) {
        return a(context);
    }

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public static synchronized e a() {
        return instance;
    }

    /** Delivers a result on the main thread, as the SDK does. */
    public static void deliver(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }

    public synchronized String identity() {
        return identity;
    }

    public void a(String userId) {
        setIdentity(userId);
    }

    public void a(String userId, final e_2 callback) {
        final i error = setIdentity(userId);
        final JSONObject result = new JSONObject();
        try {
            result.put("identity", userId);
            result.put("$identity_id", installParams.opt("$identity_id"));
        } catch (JSONException ignored) {
        }
        if (callback != null) {
            deliver(() -> callback.a(error == null ? result : null, error));
        }
    }

    private synchronized i setIdentity(String userId) {
        if (userId == null || userId.isEmpty()) {
            return new i("Identity must not be empty");
        }
        identity = userId;
        try {
            installParams.put("$identity_id", Integer.toHexString(userId.hashCode()));
        } catch (JSONException e) {
            return new i(e.getMessage());
        }
        return null;
    }

    /** Starts a session; the first one records the install params from the opening link, if any. */
    public void a(final g callback, Uri data, Activity activity) {
        final i error;
        a.a.b.b.b_2 content = null;
        synchronized (this) {
            if (activity == null) {
                error = new i("Session needs an activity");
            } else {
                error = null;
                if (data != null && !data.isHierarchical()) {
                    data = null;
                }
                // This stub takes the link parameters straight from the opened URI's query; the
                // real SDK resolves the opened link's data through its server.
                if (data != null) {
                    content = new a.a.b.b.b_2();
                    for (String name : data.getQueryParameterNames()) {
                        content.a(name, data.getQueryParameter(name));
                    }
                }
                try {
                    if (!sessionStarted && !installParams.has("+is_first_session")) {
                        installParams.put("+is_first_session", true);
                        installParams.put("+clicked_branch_link", data != null);
                        if (data != null) {
                            installParams.put("~referring_link", data.toString());
                            for (String name : data.getQueryParameterNames()) {
                                installParams.put(name, data.getQueryParameter(name));
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
                sessionStarted = true;
            }
        }
        final a.a.b.b.b_2 opened = content;
        if (callback != null) {
            deliver(() -> callback.a(opened == null ? null : new a.a.a.a_2(), opened, error));
        }
    }

    /** Logs the identity out: links and credits are no longer tied to it. */
    public synchronized void e() {
        identity = null;
        installParams.remove("$identity_id");
    }

    public synchronized JSONObject g() {
        try {
            return new JSONObject(installParams.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Loads the credits the service holds; f() then returns them. */
    public void a(final f callback) {
        // This stub loads credits from an in-process static balance with no request; the real SDK
        // fetches them from its server.
        synchronized (e.class) {
            loadedCredits = balance;
        }
        deliver(() -> callback.a(true, null));
    }

    public void a(final int credits, final f callback) {
        final i error;
        synchronized (e.class) {
            if (credits < 0 || credits > balance) {
                error = new i("Not enough credits to redeem " + credits + " (" + balance + " available)");
            } else {
                error = null;
                balance -= credits;
                loadedCredits = balance;
            }
        }
        deliver(() -> callback.a(error == null, error));
    }

    public synchronized int f() {
        return loadedCredits;
    }
}
