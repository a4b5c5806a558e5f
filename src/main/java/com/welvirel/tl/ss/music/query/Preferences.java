/*
 * A single, lazily created wrapper around the private "settings" SharedPreferences file, which the
 * rest of the app reads and writes by key. getInstance builds it on first use from
 * Common.getContext(), so that context must exist before the first call. Typed getters return the
 * caller's default for a missing key. Every put uses apply(), so the new value is visible in
 * memory at once and reaches disk later. Folder visibility uses the folder path itself as the key,
 * alongside the fixed names in PrefKey.
 */
package com.welvirel.tl.ss.music.query;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvirel.tl.ss.music.Common;

/**
 * The app's settings in one SharedPreferences file. Each key is stored under its own name;
 * Preferences.Key names the same keys as Preferences.PrefKey.
 */
public class Preferences {

    /**
     * Each constant's value equals its name, so the constant and the raw string refer to the same
     * entry.
     */
    public static class PrefKey {
        public static final String ALBUM_SORT_ORDER = "ALBUM_SORT_ORDER";
        public static final String ALBUM_SORT_TYPE = "ALBUM_SORT_TYPE";
        public static final String ARTIST_SORT_ORDER = "ARTIST_SORT_ORDER";
        public static final String ARTIST_SORT_TYPE = "ARTIST_SORT_TYPE";
        /**
         * CURRENT_SONG_POSITION, SONG_CURRENT_SEEK_DURATION and SONG_TOTAL_SEEK_DURATION are
         * written by MusicService so playback can resume where it stopped.
         */
        public static final String CURRENT_SONG_POSITION = "CURRENT_SONG_POSITION";
        public static final String FADE_VOLUME_EFFECT = "FADE_VOLUME_EFFECT";
        public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
        public static final String GENRE_SORT_ORDER = "GENRE_SORT_ORDER";
        public static final String GENRE_SORT_TYPE = "GENRE_SORT_TYPE";
        public static final String LAST_PAGE_USED = "LAST_PAGE_USED";
        public static final String LAUNCH_COUNT = "LAUNCH_COUNT";
        public static final String LAUNCH_SCAN_SET = "LAUNCH_SCAN_SET";
        public static final String NEED_COUNT = "NEED_COUNT";
        public static final String NUM_SONG_PATH = "NUM_SONG_PATH";
        public static final String RECENTLY_ADDED_WEEKS = "RECENTLY_ADDED_WEEKS";
        public static final String REPEAT_COUNT = "REPEAT_COUNT";
        /**
         * MusicService reads REPEAT_MODE as 0 off, 1 the whole queue, 2 the current song and 3 an
         * A-B range; with NEED_COUNT set, REPEAT_COUNT limits how many repeats remain.
         */
        public static final String REPEAT_MODE = "REPEAT_MODE";
        public static final String SHOW_ON_LOCK = "SHOW_ON_LOCK";
        public static final String SHUFFLE_MODE = "SHUFFLE_MODE";
        public static final String SONG_CURRENT_SEEK_DURATION = "SONG_CURRENT_SEEK_DURATION";
        public static final String SONG_SORT_ORDER = "SONG_SORT_ORDER";
        public static final String SONG_SORT_ORDER_FAV = "SONG_SORT_ORDER_FAV";
        public static final String SONG_SORT_ORDER_GENRE = "SONG_SORT_ORDER_GENRE";
        public static final String SONG_SORT_TYPE = "SONG_SORT_TYPE";
        public static final String SONG_TOTAL_SEEK_DURATION = "SONG_TOTAL_SEEK_DURATION";
        public static final String SORRY_USER = "SORRY_USER";
        public static final String TITLES = "TITLES";
    }

    /**
     * Adds nothing of its own; references through Key reach PrefKey's constants by inheritance.
     */
    public static class Key extends PrefKey {
    }

    /**
     * Created once and kept for the process; the synchronized getInstance keeps two threads from
     * building two wrappers.
     */
    private static Preferences instance;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // MODE_PRIVATE restricts the file to this app.
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences(Common.getContext());
        }
        return instance;
    }

    /**
     * Reading a key with a different type than it was written with makes SharedPreferences throw
     * ClassCastException, so each key needs one consistent type.
     */
    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a process killed
        // right after may lose the last change.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // A folder's visibility is stored under its path as "show" or "hide".
    public String getFolderStatus(String folderPath) {
        // A path never stored reads as "show", so folders are visible by default; any stored
        // string is returned unchanged.
        return prefs.getString(folderPath, "show");
    }
}
