package com.valtavia.meihe.app;

import com.valtavia.library.BaseApp;
import com.valtavia.meihe.http.HttpUrls;

/**
 * The app's Application: the instance and the screen measures for code without a Context.
 */
public class Apps extends BaseApp {
    public static Apps apps;
    /**
     * The member area's display mode, as the server last reported it (show_type).
     */
    public static int APP_SHOW_TYPE = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        apps = this;
    }

    public static Apps getApp() {
        return apps;
    }

    public static int dp2px(float dp) {
        return (int) (dp * apps.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getPhoneWidth() {
        return apps.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getPhoneHeight() {
        return apps.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The page a shared product links to: the shop's web site.
     */
    public static String getShareUrl() {
        return HttpUrls.Companion.getFILE_IP();
    }
}
