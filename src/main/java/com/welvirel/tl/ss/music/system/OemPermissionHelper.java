/*
 * Detects the vendor system by a build property, and checks or asks for the overlay app op through
 * AppOpsManager and the vendor's permission-editor intent.
 */
package com.welvirel.tl.ss.music.system;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

/**
 * Overlay permission on pre-Marshmallow MIUI, where it is an app op the vendor's permission editor
 * grants.
 */
public class OemPermissionHelper {

    public static boolean isAvailable() {
        try {
            // Any failure while reading build properties counts as not available.
            return BuildProp.load().getProperty("ro.miui.ui.version.name") != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean canDrawOverlays(Context context) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; every other mode reads as not granted.
        return manager.checkOpNoThrow("android:system_alert_window", Binder.getCallingUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    public static Intent createPermissionIntent(Context context, String packageName) {
        return new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", packageName);
    }
}
