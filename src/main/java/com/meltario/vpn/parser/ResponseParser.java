/*
 * Lets a blocking caller use an asynchronous POST. parse builds the JSON body, posts it to
 * usage/upload, and parks the caller on a one-shot latch that the callback releases in onFinish.
 * The callback writes its reply into a one-element array shared with the waiting thread. It
 * reports the call's outcome to ApiStatsReporter before the latch opens, so by the time parse
 * returns the report has been made.
 */
package com.meltario.vpn.parser;

import com.common.lib.net.HttpResult;
import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.vpn.ApiStatsReporter;
import com.platform.common.net.ApiResult;
import com.platform.common.net.NetworkCall;
import com.platform.common.net.response.ApiResponse;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a usage JSON to the server and waits for the parsed reply; the call is reported to
 * ApiStatsReporter as setUsageStats.
 */
public class ResponseParser {

    /**
     * Blocks the calling thread until the reply arrives; an interrupt (a cancelled upload) ends
     * the wait. Status 0 means no reply.
     */
    public static HttpResult parse(String json) throws InterruptedException {
        JSONObject body;
        try {
            body = new JSONObject(json);
        } catch (JSONException e) {
            // Text that is not valid JSON is never sent, and the caller gets the same status 0 as
            // a request that got no reply.
            return new HttpResult(0, null);
        }
        final CountDownLatch done = new CountDownLatch(1);
        // Preset to status 0, so a path that never sets a result, such as onError, still returns
        // the no-reply value.
        final HttpResult[] result = {new HttpResult(0, null)};
        RequestExecutor.post("usage/upload", body, new NetworkCallback<JSONObject>(null) {
            Exception error;

            @Override
            protected boolean deliverOnHandler() {
                // Callbacks are not posted to a handler, so they do not depend on the calling
                // thread, which stays blocked in await until onFinish.
                return false;
            }

            @Override
            protected void onSuccess(int statusCode, Response<JSONObject> response) {
                result[0] = new HttpResult(statusCode, response != null ? response.data : null);
            }

            @Override
            protected boolean onFailure(int statusCode, FailureType failureType, Response<JSONObject> response) {
                // A failing reply is still returned with its real status and body, so the caller
                // can tell a server error from no reply.
                result[0] = new HttpResult(statusCode, response != null ? response.data : null);
                return true;
            }

            @Override
            protected boolean onError(int statusCode, Exception e) {
                // An error leaves the result at status 0 and keeps the exception only for the
                // report.
                error = e;
                return true;
            }

            @Override
            protected void onFinish() {
                // The finally releases the waiting thread even if reporting throws; without it,
                // parse would block forever.
                try {
                    report(result[0]);
                } finally {
                    done.countDown();
                }
            }

            private void report(HttpResult reply) {
                String text = reply.body != null ? reply.body.toString() : null;
                // Only status 200 counts as success. For example, 204 is reported as ERROR with
                // the message "HTTP 204", and the exception takes the place of the message when
                // there is one.
                ApiResult<JSONObject> call = new ApiResult<>(reply.statusCode == 200 ? NetworkCall.Status.SUCCESS : NetworkCall.Status.ERROR,
                        reply.statusCode, text != null ? new ApiResponse<>((JSONObject) reply.body.content, text.length()) : null,
                        error != null ? error : (reply.statusCode == 200 ? null : "HTTP " + reply.statusCode));
                // url, requestBody, requestTime and responseTime are not declared here; they come
                // from the NetworkCallback base class.
                ApiStatsReporter.getInstance().reportApiResult(call, url, requestBody, requestTime, responseTime, "setUsageStats", 30000);
            }
        });
        // An interrupt throws out of parse, but the request itself keeps going, and its callback
        // may still run and report afterwards.
        done.await();
        return result[0];
    }
}
