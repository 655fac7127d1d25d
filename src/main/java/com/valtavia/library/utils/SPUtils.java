/*
 * Stores and reads simple values in one private SharedPreferences file named by FILE_NAME, always
 * opened through the application object from BaseApp. put picks the typed setter from the value's
 * runtime class, and get picks the typed getter from the default's class, so callers must use
 * matching types for a key. Every write goes through SharedPreferencesCompat, which calls apply by
 * reflection and falls back to commit.
 */
package com.valtavia.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtavia.library.BaseApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * SharedPreferences工具类
 */
public class SPUtils {
    /**
     * Every method uses this file name, so changing it leaves values stored under the old name
     * unreachable.
     */
    public static final String FILE_NAME = "qyc_meihe_data";

    /**
     * 保存数据的方法，我们需要拿到保存数据的具体类型，然后根据类型调用不同的保存方法
     *
     * @param key     保存首选项中数据的key
     * @param content 保存首选项中数据的内容
     */
    public static void put(String key, Object content) {
        SharedPreferences sp = BaseApp.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // A null content matches no branch and reaches toString, which throws
        // NullPointerException.
        if (content instanceof String) {
            editor.putString(key, (String) content);
        } else if (content instanceof Integer) {
            editor.putInt(key, (Integer) content);
        } else if (content instanceof Boolean) {
            editor.putBoolean(key, (Boolean) content);
        } else if (content instanceof Float) {
            editor.putFloat(key, (Float) content);
        } else if (content instanceof Long) {
            editor.putLong(key, (Long) content);
        } else {
            // Other types are stored in their string form: put("k", 2.5d) stores "2.5", so
            // get("k", 0d) returns null while get("k", "") returns "2.5".
            editor.putString(key, content.toString());
        }

        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 得到保存数据的方法，我们根据默认值得到保存的数据的具体类型，然后调用相对与的方法获取值
     *
     * @param key           保存首选项中数据的key
     * @param defaultObject 保存首选项数据对应的默认值
     * @return 按照给定的key以及默认值获取对应的值
     */
    public static Object get(String key, Object defaultObject) {
        SharedPreferences sp = BaseApp.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // The default decides which typed getter runs; if the stored value has a different type,
        // SharedPreferences throws ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }

        // Reached for a null default or for any type other than the five handled above.
        return null;
    }

    /**
     * 移除保存在首选项中的数据，需要给定移除数据对应的key
     *
     * @param key 移除首选项的key
     */
    public static void remove(String key) {
        SharedPreferences sp = BaseApp.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 移除所有首选项的所有数据
     */
    public static void clear() {
        SharedPreferences sp = BaseApp.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 查询首选项中是否存在给定key
     *
     * @param key 给定的key
     * @return 首选项存在给定key返回true，否则返回false
     */
    public static boolean contains(String key) {
        SharedPreferences sp = BaseApp.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return sp.contains(key);
    }

    /**
     * 查询首选项中所有的数据
     *
     * @return 返回首选项中所有的数据
     */
    public static Map<String, ?> getAll() {
        SharedPreferences sp = BaseApp.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return sp.getAll();
    }

    /**
     * 兼容性apply方法
     */
    private static class SharedPreferencesCompat {
        /**
         * Looked up once, when the nested class is first used; null means no apply method was
         * found.
         */
        private static final Method sApplyMethod = findApplyMethod();

        /**
         * 反射查找apply的方法
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Method findApplyMethod() {
            try {
                Class clz = SharedPreferences.Editor.class;
                return clz.getMethod("apply");
            } catch (NoSuchMethodException ignored) {
            }

            return null;
        }

        /**
         * 如果找到则使用apply执行，否则使用commit
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    // apply queues the write asynchronously; any reflection failure falls through
                    // to the synchronous commit below.
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            // Also reached when no apply method was found, so the write always happens one way or
            // the other.
            editor.commit();
        }
    }
}
