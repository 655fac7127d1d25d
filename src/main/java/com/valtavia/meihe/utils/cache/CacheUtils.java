/*
 * Stores API response text in a private preferences file named http_cache, keyed by the caller's
 * string. Reads give an empty string when the key is absent, writes are applied in the background,
 * and the last write for a key wins.
 */
package com.valtavia.meihe.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtavia.library.BaseApp;

/**
 * 接口数据缓存：key（一般为接口地址）→ 返回的 JSON 文本，存在单独的文件里
 */
public class CacheUtils {

    private static SharedPreferences getPreferences() {
        return BaseApp.getApp().getSharedPreferences("http_cache", Context.MODE_PRIVATE);
    }

    /**
     * "" when nothing is cached under key.
     */
    public static String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
