/*
 * Wraps one parsed reply value of type T, which may be null.
 */
package com.core.lib.net.model;

/**
 * A parsed reply body.
 */
public class Response<T> {

    public final T data;

    public Response(T data) {
        this.data = data;
    }
}
