/*
 * Single shared instance with a private constructor; logEvent forwards to ErrorReporter.report,
 * which sends path, status and failure as detail0, detail1 and detail2 of an "ERROR" event.
 */
package com.meltario.freeway.android.analytics;

/**
 * Reports a failed API call through ErrorReporter, with the request path, HTTP status and the
 * failure type or exception as details.
 */
public final class AnalyticsLogger {

    private static final AnalyticsLogger instance = new AnalyticsLogger();

    private AnalyticsLogger() {
    }

    public static AnalyticsLogger getInstance() {
        return instance;
    }

    public void logEvent(Object message, int causeId, String path, int statusCode, Object failure) {
        ErrorReporter.getInstance().report(message, causeId, path, statusCode, failure);
    }
}
