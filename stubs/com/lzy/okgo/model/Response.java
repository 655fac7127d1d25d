/*
 * Stand-in for OkGo's com.lzy.okgo.model.Response (OkGo is not served here): what a callback gets.
 */
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final int code;
    private final String message;
    private final Throwable exception;

    public Response(T body, int code, String message, Throwable exception) {
        this.body = body;
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    /** The HTTP status, or -1 when no reply came. */
    public int code() {
        return code;
    }

    /** The HTTP reason phrase, or the failure's text when no reply came. */
    public String message() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }
}
