package com.valtavia.library.utils.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts through one slot: a new text replaces the one still on screen.
 */
public class ToastManager {
    private static Toast toast;

    public static void showShortText(Context context, String text) {
        showTextDuration(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showTextDuration(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.show();
    }
}
