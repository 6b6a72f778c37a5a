/*
 * Immutable pair of an HTTP status code and an optional body wrapper.
 */
package com.common.lib.net;

/**
 * Status and body of one HTTP reply.
 */
public class HttpResult {
    public final int statusCode;
    public final Body body;

    public HttpResult(int statusCode, Object content) {
        this.statusCode = statusCode;
        // No content means a null body rather than an empty one.
        this.body = content != null ? new Body(content) : null;
    }

    public static class Body {
        public final Object content;

        Body(Object content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return String.valueOf(content);
        }
    }
}
