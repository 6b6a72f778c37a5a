package com.meltario.freeway.android.common;

public class ServiceException extends Exception {
    ErrorInfo error;

    public ServiceException(ErrorInfo e) {
        this(e,null);
    }

    public ServiceException(int code, String string) {
        this(new ErrorInfo(code, string));
    }

    /**
     * The message is taken from error, so error must not be null. The cause e may be null.
     */
    public ServiceException(ErrorInfo error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public ServiceException(int code, String string, Exception e) {
        this(new ErrorInfo(code, string), e);
    }

    public ErrorInfo getError() {
        return error;
    }
}
