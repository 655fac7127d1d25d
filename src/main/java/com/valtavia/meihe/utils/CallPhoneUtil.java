package com.valtavia.meihe.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 拨打电话
 */
public class CallPhoneUtil {

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void callPhoneToDial(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }
}
