/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.welvirel.tl.ss.music.query;

import android.util.Log;

public class DebugLog {

    public static void log(String msg) {
        Log.d("SSmusic", msg);
    }
}
