/*
 * Wraps one SQLite file, reached through the getInstance singleton, so every caller shares one
 * helper and its connection. Song tables are written from Song objects by songValues and read back
 * by readSongs. Play counts and recent plays store only ids, which songsForIds resolves against
 * the media store, dropping songs no longer on the device. Every write is a single statement
 * except saveQueue, which replaces the whole queue in one transaction. PlaylistLoadTask reads the
 * favourites off the main thread and hands them to an adapter.
 */
package com.welvirel.tl.ss.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.welvirel.tl.ss.main.favorite.HomeItem;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songlist.SongListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's own database: favourites, play counts, recently played, the saved queue, equaliser
 * presets, favourite tiles, and the artist and genre tables filled by the library scan.
 */
public class PlaylistManager extends SQLiteOpenHelper {

    private static PlaylistManager instance;
    /**
     * Holds the application context, so the helper can outlive the activity that first asked for
     * it.
     */
    private final Context context;

    public PlaylistManager(Context context) {
        // Database version 1; SQLiteOpenHelper runs onCreate only when the file does not yet
        // exist, so table changes made there reach new installs only.
        super(context.getApplicationContext(), "ssmusic.db", null, 1);
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads asking at once cannot build two helpers; the context passed on
     * later calls is ignored.
     */
    public static synchronized PlaylistManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistManager(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // songId as the primary key lets a song be a favourite at most once, and adding it again
        // replaces the row.
        db.execSQL("CREATE TABLE FavoritesTable (songId INTEGER PRIMARY KEY, songTitle TEXT, songAlbum TEXT, albumId INTEGER, songArtist TEXT, artistId INTEGER, songPath TEXT, tackNo INTEGER, songDuration INTEGER)");
        // QueueTable allows the same song more than once; the autoincrement _id keeps the queue's
        // order.
        db.execSQL("CREATE TABLE QueueTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, songId INTEGER, songTitle TEXT, songAlbum TEXT, albumId INTEGER, songArtist TEXT, artistId INTEGER, songPath TEXT, tackNo INTEGER, songDuration INTEGER)");
        db.execSQL("CREATE TABLE TopTracksTable (songId INTEGER PRIMARY KEY, playCount INTEGER)");
        // songId UNIQUE lets a replace move a song played again to a new, higher _id.
        db.execSQL("CREATE TABLE RecentlyPlayedTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, songId INTEGER UNIQUE)");
        db.execSQL("CREATE TABLE ArtistTable (artistId INTEGER PRIMARY KEY, artistName TEXT, noOfTracksByArtist INTEGER, noOfAlbumsByArtist INTEGER, artistAlbumArt TEXT)");
        db.execSQL("CREATE TABLE GenresTable (genreId INTEGER PRIMARY KEY, genreName TEXT, genreAlbumArt TEXT, noOfAlbumsInGenre INTEGER, NO_OF_SONG_IN_GENRE INTEGER)");
        db.execSQL("CREATE TABLE EqPresetsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, presetName TEXT, band1 INTEGER, band2 INTEGER, band3 INTEGER, band4 INTEGER, band5 INTEGER, band6 INTEGER, band7 INTEGER, bassBoost INTEGER, virtualizer INTEGER, reverb INTEGER)");
        // A tile is identified by source and value together, so the same id may be saved once per
        // source.
        db.execSQL("CREATE TABLE HomeItemsTable (source TEXT, value TEXT, type TEXT, imageUri TEXT, title TEXT, subtitle TEXT, artist TEXT, PRIMARY KEY (source, value))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    private static ContentValues songValues(Song song) {
        ContentValues cv = new ContentValues();
        cv.put("songId", song.id);
        cv.put("songTitle", song.title);
        cv.put("songAlbum", song.album);
        cv.put("albumId", song.albumId);
        cv.put("songArtist", song.artist);
        cv.put("artistId", song.artistId);
        cv.put("songPath", song.path);
        cv.put("tackNo", song.trackNumber);
        cv.put("songDuration", song.duration);
        return cv;
    }

    /**
     * Drains and closes the cursor, so callers must not use it afterwards; columns are found by
     * name, so any query that returns the song columns works.
     */
    private static ArrayList<Song> readSongs(Cursor c) {
        ArrayList<Song> songs = new ArrayList<>();
        while (c.moveToNext()) {
            songs.add(new Song(c.getLong(c.getColumnIndex("songId")),
                    c.getString(c.getColumnIndex("songTitle")),
                    c.getString(c.getColumnIndex("songAlbum")),
                    c.getLong(c.getColumnIndex("albumId")),
                    c.getString(c.getColumnIndex("songArtist")),
                    c.getLong(c.getColumnIndex("artistId")),
                    c.getString(c.getColumnIndex("songPath")),
                    c.getInt(c.getColumnIndex("tackNo")),
                    c.getLong(c.getColumnIndex("songDuration"))));
        }
        c.close();
        return songs;
    }

    // The media store songs for the ids in the cursor's first column, in the cursor's order.
    private ArrayList<Song> songsForIds(Cursor ids) {
        ArrayList<String> idList = new ArrayList<>();
        while (ids.moveToNext()) {
            idList.add(ids.getString(0));
        }
        ids.close();
        ArrayList<Song> songs = new ArrayList<>();
        if (idList.isEmpty()) {
            // Returns early, so no media store query runs for an empty table.
            return songs;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            // Adds one placeholder per id so the ids are bound as arguments: three ids give IN
            // (?,?,?).
            in.append(i == 0 ? "?" : ",?");
        }
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION};
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media._ID + " IN (" + in + ")", idList.toArray(new String[0]), null);
        // The media store returns rows in its own order, so they are keyed by id and then
        // re-emitted in the order of the first cursor.
        HashMap<String, Song> found = new HashMap<>();
        if (c != null) {
            while (c.moveToNext()) {
                found.put(c.getString(0), new Song(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                        c.getString(4), c.getLong(5), c.getString(6), c.getInt(7), c.getLong(8)));
            }
            c.close();
        }
        for (String id : idList) {
            // Ids missing from the media store, such as deleted files, are skipped, while their
            // rows in this database stay.
            if (found.containsKey(id)) {
                songs.add(found.get(id));
            }
        }
        return songs;
    }

    public ArrayList<Song> getFavoriteSongs() {
        // Sorts ascending by the column name stored in preferences, which is the title by default.
        String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
        return readSongs(getWritableDatabase().query("FavoritesTable", null, null, null, null, null, sortOrder + " ASC"));
    }

    public ArrayList<Song> getTopTracks() {
        // Most played songs come first; ties come in whatever order SQLite returns them.
        return songsForIds(getWritableDatabase().rawQuery("SELECT songId FROM TopTracksTable ORDER BY playCount DESC", null));
    }

    public ArrayList<Song> getRecentSongs() {
        // Highest _id first, which insertSongById gives to the latest play.
        return songsForIds(getWritableDatabase().rawQuery("SELECT songId FROM RecentlyPlayedTable ORDER BY _id DESC", null));
    }

    public void addToFavorites(Song song) {
        // The replace keeps each favourite unique and refreshes its stored details.
        getWritableDatabase().insertWithOnConflict("FavoritesTable", null, songValues(song), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addToFavorites(ArrayList<Song> songs) {
        for (Song song : songs) {
            addToFavorites(song);
        }
    }

    public boolean isFavorite(long songId) {
        Cursor c = getWritableDatabase().rawQuery("SELECT songId FROM FavoritesTable WHERE songId=?", new String[]{String.valueOf(songId)});
        // Only whether a row exists matters; the cursor is closed before returning.
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    public void toggleFavorite(Song song) {
        if (isFavorite(song.id)) {
            getWritableDatabase().delete("FavoritesTable", "songId=?", new String[]{String.valueOf(song.id)});
        } else {
            addToFavorites(song);
        }
    }

    public void removeFromFavorites(long songId) {
        getWritableDatabase().delete("FavoritesTable", "songId=?", new String[]{String.valueOf(songId)});
    }

    public void removeTopTrack(long songId) {
        getWritableDatabase().delete("TopTracksTable", "songId=?", new String[]{String.valueOf(songId)});
    }

    public void removeRecentSong(long songId) {
        getWritableDatabase().delete("RecentlyPlayedTable", "songId=?", new String[]{String.valueOf(songId)});
    }

    // Counts one more play of the song.
    public void addSongById(long songId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(songId)};
        // INSERT OR IGNORE creates the row at 0 for a first play and leaves an existing count
        // alone, so the UPDATE always finds a row: a first play ends at 1 and a third at 3.
        db.execSQL("INSERT OR IGNORE INTO TopTracksTable (songId, playCount) VALUES (?, 0)", args);
        db.execSQL("UPDATE TopTracksTable SET playCount = playCount + 1 WHERE songId=?", args);
    }

    // Marks the song as the most recently played.
    public void insertSongById(long songId) {
        ContentValues cv = new ContentValues();
        cv.put("songId", songId);
        // The replace deletes the old row for this songId and inserts a new one, so the song gets
        // the newest _id and moves to the top of getRecentSongs.
        getWritableDatabase().insertWithOnConflict("RecentlyPlayedTable", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<Song> getQueue() {
        // Ordered by _id, which is the order saveQueue inserted the songs in.
        return readSongs(getWritableDatabase().query("QueueTable", null, null, null, null, null, "_id"));
    }

    public void saveQueue(ArrayList<Song> songs) {
        SQLiteDatabase db = getWritableDatabase();
        // Runs in one transaction, so a failure partway through leaves the old queue in place
        // rather than a partial one.
        db.beginTransaction();
        try {
            db.delete("QueueTable", null, null);
            for (Song song : songs) {
                db.insert("QueueTable", null, songValues(song));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor getEqPresets() {
        // The caller owns the returned cursor and must close it.
        return getWritableDatabase().query("EqPresetsTable", null, null, null, null, null, "_id");
    }

    public void addEqPreset(String name, int band1, int band2, int band3, int band4, int band5, int band6, int band7,
                            short bassBoost, short virtualizer, short reverb) {
        ContentValues cv = new ContentValues();
        cv.put("presetName", name);
        cv.put("band1", band1);
        cv.put("band2", band2);
        cv.put("band3", band3);
        cv.put("band4", band4);
        cv.put("band5", band5);
        cv.put("band6", band6);
        cv.put("band7", band7);
        cv.put("bassBoost", bassBoost);
        cv.put("virtualizer", virtualizer);
        cv.put("reverb", reverb);
        getWritableDatabase().insert("EqPresetsTable", null, cv);
    }

    public ArrayList<HomeItem> getFavoriteItems() {
        ArrayList<HomeItem> items = new ArrayList<>();
        // Ordered by rowid; because save replaces the row, a tile saved again moves to the end.
        Cursor c = getWritableDatabase().query("HomeItemsTable", null, null, null, null, null, "rowid");
        while (c.moveToNext()) {
            HomeItem item = new HomeItem();
            item.source = c.getString(c.getColumnIndex("source"));
            item.value = c.getString(c.getColumnIndex("value"));
            item.type = c.getString(c.getColumnIndex("type"));
            item.imageUri = c.getString(c.getColumnIndex("imageUri"));
            item.title = c.getString(c.getColumnIndex("title"));
            item.subtitle = c.getString(c.getColumnIndex("subtitle"));
            item.artist = c.getString(c.getColumnIndex("artist"));
            items.add(item);
        }
        c.close();
        return items;
    }

    public void save(HomeItem item) {
        ContentValues cv = new ContentValues();
        cv.put("source", item.source);
        cv.put("value", item.value);
        cv.put("type", item.type);
        cv.put("imageUri", item.imageUri);
        cv.put("title", item.title);
        cv.put("subtitle", item.subtitle);
        cv.put("artist", item.artist);
        // Replaces any tile with the same source and value, updating its text and image.
        getWritableDatabase().insertWithOnConflict("HomeItemsTable", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(HomeItem item) {
        // Matches on the two key columns only; the item's other fields are not consulted.
        getWritableDatabase().delete("HomeItemsTable", "source=? AND value=?", new String[]{item.source, item.value});
    }

    /**
     * Loads the favourite songs into the adapter and reports their count for the title.
     */
    public class PlaylistLoadTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        SongListAdapter adapter;
        String listType;

        public PlaylistLoadTask(SongListAdapter adapter, String listType) {
            this.adapter = adapter;
            this.listType = listType;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            // Runs off the main thread and reads through the outer helper's getFavoriteSongs.
            return getFavoriteSongs();
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            // Runs back on the main thread, so the adapter can be updated directly.
            adapter.setSongs(songs);
            Intent intent = new Intent();
            intent.setAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
            // The count is sent as a string, with the action name as the extra's key, so receivers
            // must read it with getStringExtra.
            intent.putExtra("ACTION_UPDATE_TITLE_COUNT_ITEM", String.valueOf(songs.size()));
            context.sendBroadcast(intent);
        }
    }
}
