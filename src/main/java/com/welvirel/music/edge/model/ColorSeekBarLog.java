package com.welvirel.music.edge.model;

import android.util.Log;

/**
 * Every method returns at once while debugEnabled is false, which it always is here.
 */
class ColorSeekBarLog {
    private static boolean debugEnabled = false;

    public static void logMeasureSpec(int mode) {
        if(!debugEnabled) return;
        String modeStr = "";
        switch (mode) {
            case 0:
                modeStr = "UNSPECIFIED";
                break;
            // These match View.MeasureSpec EXACTLY (1 << 30) and AT_MOST (1 << 31, negative as an
            // int).
            case 1073741824:
                modeStr = "EXACTLY";
                break;
            case -2147483648:
                modeStr = "AT_MOST";
                break;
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
