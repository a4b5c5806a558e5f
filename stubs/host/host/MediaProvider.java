package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands for Android's media provider (authority "media", android.provider.MediaStore): the audio
 * part of the media database, in SQLite, under the table and view names of the platform's own
 * (audio_meta, album_info, audio_genres_map ...), so the app's selections and sort orders run as
 * written. It serves content://media/<volume>/audio/ media[/id[/genres]], albums[/id],
 * artists[/id[/albums]], genres[/id[/members]], playlists[/id[/members[/id]]] for query, insert,
 * update (and Playlists.Members.moveItem) and delete, and opens albumart/<album id> and media/<id>
 * as files. Deleting a song deletes its file, as the platform does.
 */
public class MediaProvider extends ContentProvider {

    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, title_key, duration,"
            + " artist_id, artist, artist_key, album_id, album, album_key, composer, track, year, date_added,"
            + " date_modified, is_music, is_ringtone, is_alarm, is_notification, is_podcast";

    private static final String[] SCHEMA = {
            "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE NOT NULL)",
            "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE NOT NULL, album_art TEXT)",
            "CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
                    + " mime_type TEXT, title TEXT, duration INTEGER, artist_id INTEGER, album_id INTEGER, composer TEXT,"
                    + " track INTEGER, year INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1,"
                    + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " is_podcast INTEGER DEFAULT 0)",
            "CREATE VIEW audio AS SELECT audio_meta.*, lower(title) AS title_key, artist, lower(artist) AS artist_key,"
                    + " album, lower(album) AS album_key FROM audio_meta LEFT JOIN artists ON artists._id = artist_id"
                    + " LEFT JOIN albums ON albums._id = album_id",
            "CREATE VIEW album_info AS SELECT albums._id AS _id, album, lower(album) AS album_key, album_art, artist,"
                    + " artist_id, lower(artist) AS artist_key, min(year) AS minyear, max(year) AS maxyear,"
                    + " count(*) AS numsongs FROM audio_meta JOIN albums ON albums._id = album_id"
                    + " LEFT JOIN artists ON artists._id = artist_id GROUP BY albums._id",
            "CREATE VIEW artist_info AS SELECT artists._id AS _id, artist, lower(artist) AS artist_key,"
                    + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                    + " FROM audio_meta JOIN artists ON artists._id = artist_id GROUP BY artists._id",
            "CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)",
            "CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL,"
                    + " UNIQUE (audio_id, genre_id))",
            "CREATE VIEW genre_members AS SELECT audio.*, audio_id, genre_id, audio_genres_map._id AS map_id"
                    + " FROM audio JOIN audio_genres_map ON audio._id = audio_id",
            "CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, _data TEXT, name TEXT NOT NULL, date_added INTEGER,"
                    + " date_modified INTEGER)",
            "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, audio_id INTEGER NOT NULL,"
                    + " playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)",
            "CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id, audio_id, playlist_id, play_order, "
                    + AUDIO_COLUMNS + " FROM audio_playlists_map JOIN audio ON audio._id = audio_id",
            "CREATE TRIGGER audio_cleanup DELETE ON audio_meta BEGIN"
                    + " DELETE FROM audio_genres_map WHERE audio_id = old._id;"
                    + " DELETE FROM audio_playlists_map WHERE audio_id = old._id;"
                    + " DELETE FROM audio_genres WHERE _id NOT IN (SELECT genre_id FROM audio_genres_map); END",
            "CREATE TRIGGER playlist_cleanup DELETE ON audio_playlists BEGIN"
                    + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END"
    };

    private SQLiteOpenHelper helper;
    // The database stays open, as in the media process; the one of the JVM's previous test is
    // closed when the next opens (left to the finalizer, it would log a leak in the app's log).
    private static SQLiteOpenHelper last;

    /** What a URI names: the view read, the table written, and the rows it is limited to. */
    private static class Target {
        String view, table, key = "_id", viewKey = "_id", owner, ownerId, sort;
        final List<String> filters = new ArrayList<>();
        final List<String> args = new ArrayList<>();

        Target(String view, String table) {
            this.view = view;
            this.table = table;
        }

        void filter(String where, String arg) {
            filters.add(where);
            args.add(arg);
        }

        String where(String selection) {
            List<String> all = new ArrayList<>(filters);
            if (selection != null && !selection.isEmpty()) all.add(selection);
            return all.isEmpty() ? "1" : "(" + String.join(") AND (", all) + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) all.addAll(java.util.Arrays.asList(selectionArgs));
            return all.toArray(new String[0]);
        }

        /** Rows of the table that the view shows under the URI and selection. */
        String rows(String selection) {
            return key + " IN (SELECT " + viewKey + " FROM " + view + " WHERE " + where(selection) + ")";
        }
    }

    @Override
    public boolean onCreate() {
        if (last != null) last.close();
        last = helper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || !"audio".equals(s.get(1))) throw new IllegalArgumentException("Unknown URI " + uri);
        String kind = s.get(2), id = s.size() > 3 ? s.get(3) : null, sub = s.size() > 4 ? s.get(4) : null;
        Target t;
        if (kind.equals("media")) t = new Target("audio", "audio_meta");
        else if (kind.equals("albums")) t = new Target("album_info", "albums");
        else if (kind.equals("artists")) t = new Target("artist_info", "artists");
        else if (kind.equals("genres")) t = new Target("audio_genres", "audio_genres");
        else if (kind.equals("playlists")) t = new Target("audio_playlists", "audio_playlists");
        else throw new IllegalArgumentException("Unknown URI " + uri);
        if (sub == null) {
            if (id != null) t.filter("_id=?", id);
        } else if (kind.equals("media") && sub.equals("genres")) {
            t.filter("_id IN (SELECT genre_id FROM audio_genres_map WHERE audio_id=?)", id);
        } else if (kind.equals("artists") && sub.equals("albums")) {
            t = new Target("album_info", "albums");
            t.filter("_id IN (SELECT album_id FROM audio_meta WHERE artist_id=?)", id);
        } else if (kind.equals("genres") && sub.equals("members")) {
            t = new Target("genre_members", "audio_genres_map");
            t.viewKey = "map_id";
            t.owner = "genre_id";
            t.ownerId = id;
            t.filter("genre_id=?", id);
        } else if (kind.equals("playlists") && sub.equals("members")) {
            t = new Target("playlist_members", "audio_playlists_map");
            t.owner = "playlist_id";
            t.ownerId = id;
            t.sort = "play_order";
            t.filter("playlist_id=?", id);
            if (s.size() > 5) t.filter("_id=?", s.get(5));
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        Cursor c = helper.getReadableDatabase().query(t.view, projection, t.where(selection), t.args(selectionArgs),
                null, null, sortOrder != null ? sortOrder : t.sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if (t.owner != null) values.put(t.owner, t.ownerId);
        if (t.table.equals("audio_meta")) {
            File file = new File(values.getAsString("_data"));
            if (!values.containsKey("artist")) values.put("artist", "<unknown>");
            if (!values.containsKey("album")) values.put("album", file.getParentFile().getName());
            if (!values.containsKey("_display_name")) values.put("_display_name", file.getName());
            if (!values.containsKey("title")) values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
            if (!values.containsKey("date_added")) values.put("date_added", now);
            values.put("date_modified", file.lastModified() / 1000);
        }
        if (t.table.equals("audio_playlists")) values.put("date_added", now);
        if (t.table.equals("audio_playlists_map") && !values.containsKey("play_order")) {
            values.put("play_order", count(db, "audio_playlists_map", "playlist_id=?", t.ownerId));
        }
        if (t.table.equals("audio_meta")) names(db, values);
        long id = db.insertOrThrow(t.table, null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (uri.getQueryParameter("move") != null) {
            List<String> s = uri.getPathSegments();
            move(db, s.get(3), Integer.parseInt(s.get(5)), values.getAsInteger("play_order"));
            changed(uri);
            return 1;
        }
        Target t = target(uri);
        values = new ContentValues(values);
        if (t.table.equals("audio_meta")) names(db, values);
        int n = db.update(t.table, values, t.rows(selection), t.args(selectionArgs));
        changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (t.table.equals("audio_meta")) {
            try (Cursor c = db.query("audio_meta", new String[]{"_data"}, t.rows(selection), t.args(selectionArgs),
                    null, null, null)) {
                while (c.moveToNext()) new File(c.getString(0)).delete();
            }
        }
        int n = db.delete(t.table, t.rows(selection), t.args(selectionArgs));
        changed(uri);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        String path = null;
        if (s.size() == 4 && s.get(2).equals("albumart")) path = string("SELECT album_art FROM albums WHERE _id=?", s.get(3));
        else if (s.size() == 4 && s.get(2).equals("media")) path = string("SELECT _data FROM audio_meta WHERE _id=?", s.get(3));
        if (path == null) throw new FileNotFoundException("No file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where Android's media provider answers MIME types for its URIs, such as
        // vnd.android.cursor.dir/audio for audio media and vnd.android.cursor.item/audio for a
        // single song.
        return null;
    }

    /** Artist and album are stored by name in their own tables; songs hold their ids. */
    private static void names(SQLiteDatabase db, ContentValues values) {
        if (values.containsKey("artist")) values.put("artist_id", idFor(db, "artists", "artist", values.getAsString("artist")));
        if (values.containsKey("album")) values.put("album_id", idFor(db, "albums", "album", values.getAsString("album")));
        values.remove("artist");
        values.remove("album");
    }

    private static long idFor(SQLiteDatabase db, String table, String column, String name) {
        try (Cursor c = db.query(table, new String[]{"_id"}, column + "=?", new String[]{name}, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put(column, name);
        return db.insertOrThrow(table, null, v);
    }

    private static int count(SQLiteDatabase db, String table, String where, String arg) {
        try (Cursor c = db.query(table, new String[]{"count(*)"}, where, new String[]{arg}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Playlists.Members.moveItem: the member at position from goes to position to. */
    private static void move(SQLiteDatabase db, String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query("audio_playlists_map", new String[]{"_id"}, "playlist_id=?", new String[]{playlistId},
                null, null, "play_order")) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues v = new ContentValues();
            v.put("play_order", i);
            db.update("audio_playlists_map", v, "_id=?", new String[]{String.valueOf(ids.get(i))});
        }
    }

    private String string(String sql, String arg) {
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
