package com.solvalix.StrelkaGPS;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * The overlay (SYSTEM_ALERT_WINDOW) permission on API 19 to 22, where it is an app op that some
 * firmwares switch off and that has no public check. From API 23 Settings.canDrawOverlays is
 * used instead.
 */
public class OverlayPermissionHelper {

    // AppOpsManager.OP_SYSTEM_ALERT_WINDOW
    static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /** True on API 19 to 22, where the app op has to be checked. */
    static boolean isCheckRequired() {
        return Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 23;
    }

    /** True when the app op allows overlays, or when it cannot be read. */
    static boolean hasOverlayPermission(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpNoThrow = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (Integer) checkOpNoThrow.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }
}
