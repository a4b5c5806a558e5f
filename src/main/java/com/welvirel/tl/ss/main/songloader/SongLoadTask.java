/*
 * Queries songs on a background thread for one category and id, then feeds them to a
 * SongListAdapter one song per progress update. The type string picks the source: album or artist
 * id filters on the media table, genre or playlist member tables, or all music. For playlists,
 * "-1" means songs added within a recent window and "-2" to "-4" come from the app's database
 * helper. Each cursor row becomes a Song. Rows in folders whose status is "hide" are skipped; the
 * rest are appended to a locked list and published. onProgressUpdate runs on the UI thread, copies
 * the next unseen entry into its own list and hands that list to the adapter.
 */
package com.welvirel.tl.ss.main.songloader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.welvirel.tl.ss.main.songs.SongListAdapter;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.Preferences;

import java.io.File;
import java.util.ArrayList;

public class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, Void> {

    SongListAdapter adapter;
    String type;
    String value;
    ArrayList<Song> songs;

    /**
     * value is an id in string form. For genres and numeric playlists it must parse as a long, or
     * Long.parseLong throws a NumberFormatException, which doInBackground does not catch.
     */
    public SongLoadTask(SongListAdapter adapter, String type, String value) {
        this.adapter = adapter;
        this.type = type;
        this.value = value;
        songs = new ArrayList<>();
    }

    // load songs based on type album/genre/playlist/artist
    private ArrayList<Song> loadSongs(String type, String value) {

        Common common = Common.getInstance();
        // proj[0] is later swapped for the playlist-member song id column when a real playlist is
        // read.
        String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID};

        Uri uri = null;
        String selection = null;
        String[] args = null;
        String sort = null;

        if (type.equalsIgnoreCase("ALBUMS")) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Keeps only music rows with a non-empty title. The album id is bound through the ?
            // placeholder from args.
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
            args = new String[]{value};
            sort = MediaStore.Audio.Media.TITLE_KEY;
        } else if (type.equalsIgnoreCase("ARTIST")) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            args = new String[]{value};
            sort = MediaStore.Audio.Media.TITLE_KEY;
        } else if (type.equalsIgnoreCase("GENRES")) {
            // Genre members are read with no selection, so every member row of that genre is
            // returned, sorted by title key.
            uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(value));
            sort = MediaStore.Audio.Media.TITLE_KEY;
        } else if (type.equalsIgnoreCase("PLAYLISTS")) {
            if (value.equalsIgnoreCase("-1")) {
                // The preference holds weeks, with a default of 1, and one week is 604800 seconds.
                // For example, 2 weeks gives a window of 1209600 seconds. The product is an int,
                // so values above 3550 weeks overflow.
                int windowSeconds = Preferences.getInstance()
                        .getInt(
                                Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1) * (60 * 60 * 24 * 7);
                // DATE_ADDED is stored in seconds, so the current time is converted from
                // milliseconds before the window is subtracted.
                long startDate = System.currentTimeMillis() / 1000 - windowSeconds;

                selection = MediaStore.Audio.Media.DATE_ADDED + ">" + startDate + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";

                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sort = MediaStore.Audio.Media.DATE_ADDED + " DESC";

            } else if (value.equalsIgnoreCase("-2")) {
                // The ids -2, -3 and -4 return a list from the database helper straight away and
                // skip the MediaStore query below.
                return common.getDatabaseHelper().getFavoriteSongs();
            } else if (value.equalsIgnoreCase("-3")) {
                return common.getDatabaseHelper().getTopTracks();

            } else if (value.equalsIgnoreCase("-4")) {
                return common.getDatabaseHelper().getRecentSongs();
            } else {
                // In a playlist member table, _ID identifies the membership row, so the song's own
                // id is taken from AUDIO_ID. No selection or sort is given, so rows come in the
                // provider's default order.
                proj[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(value));
            }
        } else if (type.equalsIgnoreCase("SONGS")) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The sort clause is the stored column plus the stored direction joined as-is. The
            // defaults give TITLE_KEY followed by " ASC", so a stored direction needs its leading
            // space.
            sort = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER,
                    MediaStore.Audio.Media.TITLE_KEY) + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE,
                    " ASC");
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";
        }
        ArrayList<Song> tempAudioList = new ArrayList<>();
        ContentResolver contentResolver = Common.getInstance().getContentResolver();

        Cursor cursor = contentResolver.query(uri, proj, selection, args, sort);
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);

        // playlist members carry the song id in a separate column
        if (!value.equalsIgnoreCase("-1") && type.equalsIgnoreCase("PLAYLISTS")) {
            // Only numeric playlist ids reach this point with the PLAYLISTS type, because -2 to -4
            // have already returned and -1 is excluded.
            idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        }

        if (cursor != null)
            if (cursor.moveToFirst()) {
                do {
                    long currentId = cursor.getLong(idColumn);
                    String currentTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                    String currentAlbum = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    long currentAlbumId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String currentArtist = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long currentArtistId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    String currentPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    int currentTrack = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
                    long currentDuration = cursor
                            .getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    Song song = new Song(currentId, currentTitle, currentAlbum, currentAlbumId,
                            currentArtist, currentArtistId, currentPath, currentTrack,
                            currentDuration);

                    // The parent folder of the song's path is the key for the hide check. For
                    // example, /music/rock/a.mp3 gives /music/rock.
                    File file = new File(song.path);
                    String folderPath = file.getParent();

                    // skip songs inside folders marked as hidden
                    if (Preferences.getInstance().getFolderStatus(folderPath)
                            .equalsIgnoreCase("hide")) {
                    } else {
                        // This lock is the one onProgressUpdate takes on the same list object.
                        synchronized (tempAudioList) {
                            tempAudioList.add(song);
                        }
                        // The same growing list is published after every add, so each publish
                        // stands for exactly one new song. Both sides lock it, as they run on
                        // different threads.
                        this.publishProgress(tempAudioList);
                    }
                }
                while (cursor.moveToNext());

            }
        if (cursor != null) {
            cursor.close();
        }

        return tempAudioList;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The returned list is discarded. Songs reach the adapter only through
            // publishProgress.
            loadSongs(type, value);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(ArrayList<Song>... values) {
        super.onProgressUpdate(values);
        try {
            Song song;
            synchronized (values[0]) {
                // The index is the count of songs already taken. After three updates, for
                // instance, songs holds three entries and index 3 fetches the fourth. Each publish
                // added exactly one song, so the updates walk the shared list in order even when
                // it has grown further.
                song = values[0].get(songs.size());
            }
            songs.add(song);
            // The adapter gets this task's own list, which grows by one entry per update.
            adapter.setSongs(songs);
        } catch (Exception e) {
            // A failure is only logged. If get threw, songs did not grow, so the next update asks
            // for the same index again.
            Log.d("onProgressUpdate", "  update fail  ");
        }

    }
}
