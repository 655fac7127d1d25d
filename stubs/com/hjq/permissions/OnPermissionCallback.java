/*
 * Stand-in for XXPermissions' OnPermissionCallback (com.hjq.permissions, not served here): the
 * outcome of XXPermissions.request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /**
     * @param permissions the granted ones
     * @param all         whether every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions the refused ones
     * @param never       whether the system will no longer ask for (some of) them
     */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
