/*
 * Keeps at most one loading dialog per Context in a static WeakHashMap. A repeated show on the
 * same screen updates the existing dialog instead of stacking a second one. show builds the dialog
 * on first use and refreshes its text and cancel flags each time. dismiss removes the entry, so
 * the next show builds a fresh dialog.
 */
package com.valtavia.library.weight.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtavia.library.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The "loading" box: one per context (screen), so dismiss(context) closes the one that screen
 * opened.
 */
public class LoadingDialog {
    /**
     * The value is weak as well, because the Dialog holds its Context; a strongly held value would
     * keep the weak key reachable.
     */
    private static final Map<Context, WeakReference<Dialog>> DIALOGS = new WeakHashMap<>();

    public static void show(Context context, String msg, boolean cancelable, boolean canceledOnTouchOutside) {
        // Nothing is shown for a null context or for an activity that is already finishing.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        WeakReference<Dialog> ref = DIALOGS.get(context);
        Dialog dialog = ref == null ? null : ref.get();
        // No entry, or the dialog has been collected: build a new one and register it.
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_loading);
            // A transparent window background lets the layout itself form the visible box.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DIALOGS.put(context, new WeakReference<>(dialog));
        }
        TextView text = dialog.findViewById(R.id.loading_text);
        text.setText(msg);
        // An empty or null msg hides the text line instead of showing a blank row.
        text.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // If it is already visible, only the text and flags set above change.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Context context) {
        // Removing the entry first means a later show creates a new dialog, even if this one was
        // not showing.
        WeakReference<Dialog> ref = DIALOGS.remove(context);
        Dialog dialog = ref == null ? null : ref.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
