package com.melnovio.common.api.error;

/**
 * What an error consumer is handed: an error code, a message fit to show, and the original cause.
 */
public class ErrorWrapper {
    private final int code;
    private final String message;
    private final Throwable cause;

    public ErrorWrapper(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "ErrorWrapper{code=" + code + ", message='" + message + "', cause=" + cause + '}';
    }
}
