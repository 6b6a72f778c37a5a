/*
 * Single shared instance; report turns resource ids into text through the application context and
 * hands the map to AnalyticsEvent.post as an "ERROR" event with no target.
 */
package com.meltario.freeway.android.analytics;

import com.common.core.app.CoreApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports an error shown to the user as an "ERROR" analytics event: the message (a string id or
 * text), the cause (a string id) and any details, each sent as text.
 */
public final class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Object message, int causeId, Object... details) {
        Map<String, Object> params = new HashMap<>();
        // An Integer message is read as a string resource id; any other object, null included, is
        // sent through String.valueOf, so null becomes "null".
        params.put("message", message instanceof Integer ? text((Integer) message) : String.valueOf(message));
        params.put("cause", text(causeId));
        // Details are keyed by position; for example, report(m, c, "/x", 500) gives detail0 "/x"
        // and detail1 "500".
        for (int i = 0; i < details.length; i++) {
            params.put("detail" + i, String.valueOf(details[i]));
        }
        AnalyticsEvent.post("ERROR", params, null);
    }

    private static String text(int id) {
        return CoreApplication.getContext().getString(id);
    }
}
