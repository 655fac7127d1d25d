package com.valtavia.library.base;

import com.lzy.okgo.callback.StringCallback;

/**
 * OkGo callback of the app's POSTs: the body arrives as a String in onSuccess, failures in onError,
 * and onFinish follows either.
 */
public abstract class BaseCallback extends StringCallback {
}
