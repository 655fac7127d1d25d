/*
 * Classifies the active connection into one of five int codes. It asks ConnectivityManager for the
 * active NetworkInfo, checks for Wi-Fi first, then maps the mobile subtype to a generation.
 */
package com.valtavia.library.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Kind of the current network connection.
 */
public class NetworkHelper {
    /**
     * Codes returned by getAPNType; callers compare against these constants.
     */
    public static final int NONE = 0;
    public static final int WIFI = 1;
    public static final int MOBILE_2G = 2;
    public static final int MOBILE_3G = 3;
    public static final int MOBILE_4G = 4;

    /**
     * @return 0 no connection, 1 Wi-Fi, 2/3/4 mobile data (2G/3G/4G and newer)
     */
    public static int getAPNType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled the same as having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // An active network that is not yet connected still counts as NONE.
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        // Every type other than TYPE_WIFI goes through the subtype switch below.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI;
        }
        // Example: HSDPA falls in the second group and yields 3. GPRS falls in the first group and
        // yields 2.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return MOBILE_3G;
            // Every subtype not listed above, including LTE, newer generations and the unknown
            // value, maps to MOBILE_4G.
            default:
                return MOBILE_4G;
        }
    }
}
