/*
 * Stand-in for OkGo's com.lzy.okgo.callback.StringCallback (OkGo is not served here): the reply
 * body as a String.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback implements Callback<String> {

    @Override
    public void onError(Response<String> response) {
    }

    @Override
    public void onFinish() {
    }
}
