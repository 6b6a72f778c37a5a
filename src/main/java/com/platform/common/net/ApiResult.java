/*
 * Immutable record of one call, built by ResponseParser for ApiStatsReporter. error is an Object:
 * an Exception, a message such as "HTTP 500", or null on success.
 */
package com.platform.common.net;

import com.platform.common.net.response.ApiResponse;

/**
 * Outcome of one API call: its status, HTTP code, reply and the error when it failed.
 */
public class ApiResult<T> {
    public final NetworkCall.Status status;
    public final Integer code;
    public final ApiResponse<T> response;
    public final Object error;

    public ApiResult(NetworkCall.Status status, Integer code, ApiResponse<T> response, Object error) {
        this.status = status;
        this.code = code;
        this.response = response;
        this.error = error;
    }
}
