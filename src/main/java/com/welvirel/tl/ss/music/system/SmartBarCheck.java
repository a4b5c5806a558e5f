/*
 * Reports whether android.os.Build exposes a public hasSmartBar method, looked up by reflection;
 * any lookup failure yields false.
 */
package com.welvirel.tl.ss.music.system;

import android.os.Build;

import java.lang.reflect.Method;

public class SmartBarCheck {

    public static boolean hasSmartBar() {

        try {
            Method method = Build.class.getMethod("hasSmartBar");
            if (method != null) {
                return true;
            }
        } catch (Exception e) {

            return false;
        }

        return false;
    }
}
