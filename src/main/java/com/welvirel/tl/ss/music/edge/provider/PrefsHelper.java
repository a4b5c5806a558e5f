/*
 * Static get and put helpers over one private preferences file named edge_settings. The file is
 * opened through the application context, so any Context reaches the same store. Each read
 * substitutes a fixed default for a missing key. Each write is queued with apply(), so the call
 * returns before the value reaches disk.
 */
package com.welvirel.tl.ss.music.edge.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Settings of the edge panel and the now-playing styles. Unset strings read as "" and unset
 * ints as -1993.
 */
public class PrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("edge_settings", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, -1993);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // Unset longs read as -1.
        return prefs(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    // Images are kept as Base64 text; null when none is saved.
    public static byte[] getImageBytes(Context context, String key) {
        // The null default separates "nothing saved" from a saved empty string.
        String s = prefs(context).getString(key, null);
        return s == null ? null : Base64.decode(s, Base64.DEFAULT);
    }
}
