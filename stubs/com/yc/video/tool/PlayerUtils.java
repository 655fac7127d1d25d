// Stand-in for YCVideoPlayer's PlayerUtils: finds the Activity behind a (wrapped) Context.
package com.yc.video.tool;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Unwraps ContextWrapper base contexts until an Activity; otherwise returns null.
 */
public class PlayerUtils {
    private PlayerUtils() {
    }

    public static Activity scanForActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
