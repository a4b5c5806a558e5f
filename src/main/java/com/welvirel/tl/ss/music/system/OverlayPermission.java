/*
 * Chooses, once at class load, how the app checks and requests permission to draw over other apps.
 * The choice depends on the platform level and device features, and both static methods delegate
 * to the chosen strategy. On API 23 and above, the system overlay setting and its dedicated screen
 * are used. Older devices get the app-details screen when hasSmartBar reports true, or defer to
 * OemPermissionHelper when it is available. Failing those, they get a manifest permission check
 * with no request intent.
 */
package com.welvirel.tl.ss.music.system;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public final class OverlayPermission {

    static final OverlayStrategy strategy;

    static {
        // The first matching branch wins, so a device on API 23 or above never reaches the
        // SmartBar or OEM checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            strategy = new MarshmallowOverlayStrategy();
        } else if (SmartBarCheck.hasSmartBar()) {
            strategy = new AppDetailsOverlayStrategy();
        } else if (OemPermissionHelper.isAvailable()) {
            strategy = new OemOverlayStrategy();
        } else {
            strategy = new LegacyOverlayStrategy();
        }
    }

    public static boolean canDrawOverlays(Context context) {
        return strategy.canDrawOverlays(context);
    }

    public static Intent createPermissionIntent(Context context, String packageName) {
        return strategy.createPermissionIntent(context, packageName);
    }

    static interface OverlayStrategy {
        boolean canDrawOverlays(Context context);

        Intent createPermissionIntent(Context context, String packageName);
    }

    static class OemOverlayStrategy extends BaseOverlayStrategy {
        @Override
        public boolean canDrawOverlays(Context context) {
            return OemPermissionHelper.canDrawOverlays(context);
        }

        @Override
        public Intent createPermissionIntent(Context context, String packageName) {
            return OemPermissionHelper.createPermissionIntent(context, packageName);
        }
    }

    /**
     * Keeps the manifest permission check inherited through BaseOverlayStrategy; only the request
     * intent differs.
     */
    static class AppDetailsOverlayStrategy extends BaseOverlayStrategy {

        @Override
        public Intent createPermissionIntent(Context context, String packageName) {
            return createAppDetailsIntent(context, packageName);
        }
    }

    static class LegacyOverlayStrategy implements OverlayStrategy {
        @Override
        public boolean canDrawOverlays(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)
                   == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public Intent createPermissionIntent(Context context, String packageName) {
            // A null result means there is no screen to open, so callers must check before
            // starting it.
            return null;
        }

        public Intent createAppDetailsIntent(Context context, String packageName) {
            // Builds a "package:<name>" URI, which opens the settings page for that app.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            return intent;
        }
    }

    static class BaseOverlayStrategy extends LegacyOverlayStrategy {
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class MarshmallowOverlayStrategy extends LegacyOverlayStrategy {
        @Override
        public boolean canDrawOverlays(Context context) {
            return Settings.canDrawOverlays(context);
        }

        @Override
        public Intent createPermissionIntent(Context context, String packageName) {
            // Opens the system overlay-permission screen for the given package.
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        }
    }
}
