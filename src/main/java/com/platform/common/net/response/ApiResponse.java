/*
 * Immutable pair; ResponseParser passes the length of the reply text as length.
 */
package com.platform.common.net.response;

/**
 * A reply body and its length in characters.
 */
public class ApiResponse<T> {
    public final T body;
    public final long length;

    public ApiResponse(T body, long length) {
        this.body = body;
        this.length = length;
    }
}
