/*
 * Stand-in for XXPermissions (com.hjq.permissions, not served here): the members this app calls,
 * written from its callers. A request checks each permission; the missing ones are asked of the
 * user through the activity's ActivityResultRegistry (the system permission dialog), and the
 * outcome goes through the interceptor to the callback: onGranted(granted, all) when any is
 * granted, onDenied(denied, never) when any is refused.
 */
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class XXPermissions {
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    private final Context context;
    private final Fragment fragment;
    private final List<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor;

    private XXPermissions(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context, null);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(null, fragment);
    }

    /** Takes permission names as String, String[], arrays of those, or collections. */
    public XXPermissions permission(Object... permissions) {
        flatten(permissions, this.permissions);
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public static boolean isGranted(Context context, Object... permissions) {
        List<String> list = new ArrayList<>();
        flatten(permissions, list);
        for (String permission : list) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void request(final OnPermissionCallback callback) {
        final ComponentActivity activity =
                (ComponentActivity) (fragment != null ? fragment.requireActivity() : context);
        final IPermissionInterceptor handler = interceptor != null ? interceptor : new IPermissionInterceptor() {
        };
        final List<String> all = new ArrayList<>(permissions);
        List<String> missing = new ArrayList<>();
        for (String permission : all) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.grantedPermissions(activity, all, all, true, callback);
            return;
        }
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "XXPermissions#" + REQUESTS.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher[0].unregister();
                        List<String> granted = new ArrayList<>();
                        List<String> denied = new ArrayList<>();
                        boolean never = false;
                        for (String permission : all) {
                            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                                    || Boolean.TRUE.equals(result.get(permission))) {
                                granted.add(permission);
                            } else {
                                denied.add(permission);
                                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                            }
                        }
                        if (!granted.isEmpty()) {
                            handler.grantedPermissions(activity, all, granted, denied.isEmpty(), callback);
                        }
                        if (!denied.isEmpty()) {
                            handler.deniedPermissions(activity, all, denied, never, callback);
                        }
                    }
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }

    private static void flatten(Object item, List<String> into) {
        if (item instanceof String) {
            into.add((String) item);
        } else if (item instanceof Object[]) {
            for (Object each : (Object[]) item) {
                flatten(each, into);
            }
        } else if (item instanceof Collection) {
            for (Object each : (Collection<?>) item) {
                flatten(each, into);
            }
        }
    }
}
