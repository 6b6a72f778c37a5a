/*
 * A shared instance turns one finished call into a JSON record and posts it to the "stats/api"
 * endpoint with no callback, so nothing is done with that reply.
 */
package com.meltario.freeway.android;

import com.core.lib.net.model.Response;
import com.core.lib.util.UrlUtil;
import com.meltario.freeway.android.api.RequestExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one record per API call (path, status, timings, bodies, error) to the server's call log.
 */
public class ApiCallReporter {

    private static final ApiCallReporter instance = new ApiCallReporter();

    public static ApiCallReporter getInstance() {
        return instance;
    }

    public void report(Response<JSONObject> response, int statusCode, String url, String request, long requestTime,
                       long responseTime, String error, int retryCount) {
        JSONObject record = new JSONObject();
        try {
            // Only the URL's path is kept; a null value leaves that key out of the record.
            record.put("api", UrlUtil.getPath(url));
            record.put("statusCode", statusCode);
            record.put("request", request);
            // The reply body is sent as its JSON text.
            record.put("response", response != null && response.data != null ? response.data.toString() : null);
            record.put("requestTime", requestTime);
            record.put("responseTime", responseTime);
            record.put("error", error);
            record.put("retryCount", retryCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even if building the record threw, posting whatever fields were already set.
        RequestExecutor.post("stats/api", record, null);
    }
}
