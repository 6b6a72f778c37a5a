package com.meltario.freeway.android.common;

public class ServiceException extends Exception {
    ErrorInfo error;

    public ServiceException(ErrorInfo error) {
        this(error,null);
    }

    public ServiceException(int code, String message) {
        this(new ErrorInfo(code, message));
    }

    /**
     * The message is taken from error, so error must not be null. The cause may be null.
     */
    public ServiceException(ErrorInfo error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public ServiceException(int code, String message, Exception cause) {
        this(new ErrorInfo(code, message), cause);
    }

    public ErrorInfo getError() {
        return error;
    }
}
