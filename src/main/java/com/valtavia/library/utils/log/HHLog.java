/*
 * Static wrappers over android.util.Log at debug, warning and error levels, all under one tag.
 */
package com.valtavia.library.utils.log;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class HHLog {
    private static final String TAG = "HHLog";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
