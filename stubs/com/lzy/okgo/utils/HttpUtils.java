/*
 * Stand-in for OkGo's com.lzy.okgo.utils.HttpUtils (OkGo is not served here).
 */
package com.lzy.okgo.utils;

import android.os.Handler;
import android.os.Looper;

public class HttpUtils {

    /** Runs the task on the main thread, after what is already queued there. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
