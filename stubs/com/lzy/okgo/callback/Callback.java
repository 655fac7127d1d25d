/*
 * Stand-in for OkGo's com.lzy.okgo.callback.Callback (OkGo is not served here): what a request
 * reports, on the main thread.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {
    /** A 2xx reply. */
    void onSuccess(Response<T> response);

    /** Any other HTTP status (body() = the error body, or null if empty) or no reply (body() = null). */
    void onError(Response<T> response);

    /** After onSuccess or onError. */
    void onFinish();
}
