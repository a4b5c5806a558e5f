/*
 * Writes color seek bar debug messages at info level under one tag, but only while the static
 * debugEnabled flag is true; it starts false, so both methods return before logging.
 */
package com.welvirel.music.edge.model;

import android.util.Log;
import android.view.View;

class ColorSeekBarLog {
    private static boolean debugEnabled = false;

    public static void logMeasureSpec(int mode) {
        if(!debugEnabled) return;
        String modeStr = "";
        switch (mode) {
            case View.MeasureSpec.UNSPECIFIED:
                modeStr = "UNSPECIFIED";
                break;
            case View.MeasureSpec.EXACTLY:
                modeStr = "EXACTLY";
                break;
            case View.MeasureSpec.AT_MOST:
                modeStr = "AT_MOST";
                break;
            // Any mode value that is not one of the three MeasureSpec constants is logged as its
            // plain number.
            default:
                modeStr = String.valueOf(mode);
        }
        Log.i("ColorSeekBarLib", modeStr);
    }

    public static void logDebug(String text) {
        if(!debugEnabled) return;
        Log.i("ColorSeekBarLib", text);
    }
}
