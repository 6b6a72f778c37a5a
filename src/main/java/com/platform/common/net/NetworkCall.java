/*
 * Holds the two-value Status used by ApiResult.
 */
package com.platform.common.net;

public class NetworkCall {
    public enum Status {
        SUCCESS, ERROR
    }
}
