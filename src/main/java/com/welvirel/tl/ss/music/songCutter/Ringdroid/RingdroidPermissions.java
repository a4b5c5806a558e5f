/*
 * Checks and requests the audio-reading, notification and recording permissions for an Activity,
 * and runs MediaStore audio queries filtered by a search text. Every permission helper goes
 * through check, which tests only the first permission it gets but, when asked, sends one request
 * for all of them. The grant arrives later in the Activity's onRequestPermissionsResult, so
 * callers must check again there. querySongs turns each matching row into a Song, and searchSongs
 * is the music-only case.
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * Permission checks and the MediaStore audio search of the song cutter.
 */
public class RingdroidPermissions {

    // The first permission is the one needed; any others are asked for in the same request.
    private static boolean check(Activity activity, boolean request, String... permissions) {
        // Returns false even when a request was just started, because the user's answer comes back
        // asynchronously; the request code is always 0.
        if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (request) {
                ActivityCompat.requestPermissions(activity, permissions, 0);
            }
            return false;
        }
        return true;
    }

    public static boolean hasPermissions(Activity activity, boolean requestIfMissing) {
        // Audio read access is READ_MEDIA_AUDIO from API 33 (TIRAMISU) and READ_EXTERNAL_STORAGE
        // below it.
        return check(activity, requestIfMissing, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // The launcher's request; from API 33 it also asks for the notifications of the player and the edge panel.
    public static boolean hasLaunchPermissions(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? check(activity, true, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS) : hasPermissions(activity, true);
    }

    public static boolean checkRecordPermission(Activity activity) {
        return check(activity, true, Manifest.permission.RECORD_AUDIO);
    }

    public static ArrayList<Song> searchSongs(String query) {
        return querySongs(MediaStore.Audio.Media.IS_MUSIC + "=1", query);
    }

    /** Audio rows matching the selection whose title, artist or album contains the query. */
    public static ArrayList<Song> querySongs(String selection, String query) {
        // The text is a bound argument, so quotes in it are harmless, but % and _ still act as
        // LIKE wildcards; an empty query gives %% and matches every non-null value.
        String like = "%" + query + "%";
        String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION};
        ArrayList<Song> songs = new ArrayList<>();
        // The caller's selection is wrapped in parentheses because it may contain ORs that the AND
        // would otherwise bind to; rows come back sorted by TITLE_KEY.
        try (Cursor cursor = Common.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
                "(" + selection + ") AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                        + MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)",
                new String[]{like, like, like}, MediaStore.Audio.Media.TITLE_KEY)) {
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the order of proj, so reordering proj changes which value
                // reaches each Song argument; a null cursor simply yields an empty list.
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4),
                        cursor.getLong(5), cursor.getString(6), cursor.getInt(7), cursor.getLong(8)));
            }
        }
        return songs;
    }
}
