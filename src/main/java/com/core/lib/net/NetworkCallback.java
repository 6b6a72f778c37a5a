/*
 * Base class for one request's result. The executor records the request with onRequest, then calls
 * deliver once with the status, parsed reply, failure kind and exception. deliver picks exactly
 * one outcome hook, wraps it between onStatusCode and onFinish, and by default posts that sequence
 * to a handler, so the hooks run on its looper. Subclasses override only the hooks they need; url,
 * requestBody and both timestamps stay readable to them.
 */
package com.core.lib.net;

import android.os.Handler;
import android.os.Looper;

import com.core.lib.net.model.Response;

/**
 * Receives the outcome of one request. The executor calls onRequest when it sends and deliver when
 * the reply (or the failure) is known; the hooks then run on the handler (the main looper when none
 * is given), or directly when deliverOnHandler() is false.
 */
public abstract class NetworkCallback<T> {

    public enum FailureType { NO_NETWORK, HTTP_ERROR, UNKNOWN }

    /**
     * Null means each delivery posts to a new Handler on the main looper.
     */
    private final Handler handler;
    protected String url;
    protected String requestBody;
    protected long requestTime;
    protected long responseTime;

    public NetworkCallback(Handler handler) {
        this.handler = handler;
    }

    public final void onRequest(String url, String requestBody) {
        this.url = url;
        this.requestBody = requestBody;
        this.requestTime = System.currentTimeMillis();
    }

    /** response is null when no reply came; error wins over failure; with neither the call succeeded. */
    public final void deliver(final int statusCode, final Response<T> response, final FailureType failure,
                              final Exception error) {
        // Stamped on the calling thread before posting, so it marks when the result arrived, not
        // when the hooks ran.
        responseTime = System.currentTimeMillis();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                onStatusCode(statusCode);
                if (error != null) {
                    onError(statusCode, error);
                } else if (failure != null) {
                    onFailure(statusCode, failure, response);
                } else {
                    onSuccess(statusCode, response);
                }
                onFinish();
            }
        };
        if (deliverOnHandler()) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(task);
        } else {
            // Runs the hooks synchronously on the caller's thread, before deliver returns.
            task.run();
        }
    }

    protected boolean deliverOnHandler() {
        return true;
    }

    protected void onStatusCode(int statusCode) {
    }

    protected void onFinish() {
    }

    protected void onSuccess(int statusCode, Response<T> response) {
    }

    protected void onCancel() {
    }

    protected boolean onFailure(int statusCode, FailureType failureType, Response<T> response) {
        return false;
    }

    protected boolean onError(int statusCode, Exception e) {
        return false;
    }
}
