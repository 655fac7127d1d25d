// Stand-in for Umeng share's UMShareAPI. No platform app is installed here: isInstall answers false and
// getPlatformInfo reports onCancel, both on the main thread after the call returns. Only a test's own call
// to setAccountForTests makes a platform count as installed and getPlatformInfo answer onComplete with the
// given account data.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /** The action code getPlatformInfo reports. */
    public static final int ACTION_GET_PROFILE = 2;
    private static final Map<SHARE_MEDIA, Map<String, String>> sAccounts = new HashMap<>();
    private static UMShareAPI sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UMShareConfig mShareConfig = new UMShareConfig();

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /** For tests only: the platform counts as installed and signs in with this data (null removes it). */
    public static synchronized void setAccountForTests(SHARE_MEDIA platform, Map<String, String> data) {
        if (data == null) {
            sAccounts.remove(platform);
        } else {
            sAccounts.put(platform, new HashMap<>(data));
        }
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        synchronized (UMShareAPI.class) {
            return sAccounts.containsKey(platform);
        }
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data;
        synchronized (UMShareAPI.class) {
            data = sAccounts.containsKey(platform) ? new HashMap<>(sAccounts.get(platform)) : null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onStart(platform);
                if (data != null) {
                    listener.onComplete(platform, ACTION_GET_PROFILE, data);
                } else {
                    listener.onCancel(platform, ACTION_GET_PROFILE);
                }
            }
        });
    }

    /** Nothing comes back from a platform app here, so there is no result to pass on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Drops the sign-in and share answers not yet delivered. */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setShareConfig(UMShareConfig config) {
        mShareConfig = config;
    }

    public UMShareConfig getShareConfig() {
        return mShareConfig;
    }
}
