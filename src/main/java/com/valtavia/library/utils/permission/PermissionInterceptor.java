package com.valtavia.library.utils.permission;

import android.app.Activity;
import android.widget.Toast;

import com.hjq.permissions.IPermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

/**
 * Tells the user which permissions were refused (and, when the system will not ask again, that
 * they must be turned on in the settings) before the caller hears of it.
 */
public class PermissionInterceptor implements IPermissionInterceptor {

    @Override
    public void deniedPermissions(Activity activity, List<String> allPermissions, List<String> deniedPermissions,
                                  boolean doNotAskAgain, OnPermissionCallback callback) {
        StringBuilder names = new StringBuilder();
        for (String permission : deniedPermissions) {
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(permission.substring(permission.lastIndexOf('.') + 1));
        }
        String text = doNotAskAgain ? "权限被永久拒绝，请在系统设置中手动授予：" : "授权失败，缺少权限：";
        Toast.makeText(activity, text + names, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.onDenied(deniedPermissions, doNotAskAgain);
        }
    }
}
