// Stand-in for Umeng share's PlatformConfig: keeps the platform keys the app registers.
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {
    /**
     * Kept but never read in this stub, unlike Umeng, whose share SDK uses these platform keys.
     */
    private static final Map<String, String> sConfigs = new HashMap<>();

    private PlatformConfig() {
    }

    public static void setWeixin(String appId, String appSecret) {
        sConfigs.put("weixin.appId", appId);
        sConfigs.put("weixin.appSecret", appSecret);
    }

    public static void setWXFileProvider(String authority) {
        sConfigs.put("weixin.fileProvider", authority);
    }

    public static void setQQZone(String appId, String appKey) {
        sConfigs.put("qq.appId", appId);
        sConfigs.put("qq.appKey", appKey);
    }

    public static void setQQFileProvider(String authority) {
        sConfigs.put("qq.fileProvider", authority);
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        sConfigs.put("sina.appKey", appKey);
        sConfigs.put("sina.appSecret", appSecret);
        sConfigs.put("sina.redirectUrl", redirectUrl);
    }
}
