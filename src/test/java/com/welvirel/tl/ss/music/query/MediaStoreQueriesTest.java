/*
 * Exercises the library query layer against the media store installed by the test host. It covers
 * creating, renaming, filling and deleting a playlist, leaving out songs in a hidden folder, the
 * artist scan that fills ArtistTable, finding an album by id, and cursor closing. Each test starts
 * from a freshly installed application and the full song list read in setUp. Tests pick songs by
 * position in that list, so they depend on the order the query returns.
 */
package com.welvirel.tl.ss.music.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.listener.LibraryProgressListener;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreQueriesTest {

    private Common app;
    private ArrayList<Song> songs;

    @Before
    public void setUp() {
        // Preferences and PlaylistManager each keep a static instance. Clearing both makes them
        // build again against the application installed just below, not the one from the previous
        // test.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        app = (Common) Host.install();
        // "SONGS" with an empty filter is the baseline list. Indexes such as get(2) and get(5) in
        // the tests refer to this order.
        songs = MediaStoreQueries.querySongs("SONGS", "");
    }

    @Test
    public void aPlaylistIsCreatedRenamedFilledAndDeleted() {
        // -1 is the not-found result, so the name must be absent before the insert for the later
        // id check to mean anything.
        assertEquals(-1, MusicUtils.idForPlaylist(app, "Road Trip"));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        int id = MusicUtils.idForPlaylist(app, "Road Trip");
        assertTrue(id >= 0);

        // The same ContentValues is reused with a new NAME. The _ID selection limits the rename to
        // the row just created.
        values.put(MediaStore.Audio.Playlists.NAME, "Night Trip");
        app.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(id)});
        assertEquals(id, MusicUtils.idForPlaylist(app, "Night Trip"));

        // Songs 2 and 0 go in through the Song list method, then song 5 through the id array
        // method. Members therefore come back in insertion order: index 0 is song 2, index 2 is
        // song 5, and the size is 3.
        MusicUtils.addSongsToPlaylist(app, id, new ArrayList<>(Arrays.asList(songs.get(2), songs.get(0))));
        MusicUtils.addTracksToPlaylist(app, new long[]{songs.get(5).id}, id);
        ArrayList<Song> members = MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(id));
        assertEquals(songs.get(2).title, members.get(0).title);
        assertEquals(songs.get(5).title, members.get(2).title);
        assertEquals(3, members.size());

        MusicUtils.deletePlaylist(app, String.valueOf(id));
        assertEquals(-1, MusicUtils.idForPlaylist(app, "Night Trip"));
        // The first broadcast of the test carries the playlist update action, sent by one of the
        // MusicUtils playlist calls above.
        assertEquals("UPDATE_PLAYLIST", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void songsInHiddenFoldersAreLeftOut() {
        String folder = new File(songs.get(0).path).getParent();
        // Storing "hide" under the folder path as the key marks the folder hidden. The query below
        // must drop every song whose path starts with it, and the count falls by two.
        Preferences.getInstance().putString(folder, "hide");

        ArrayList<Song> shown = MediaStoreQueries.querySongs("SONGS", "");
        assertEquals(songs.size() - 2, shown.size());
        for (Song song : shown) assertFalse(song.path.startsWith(folder));
        // True here means every song of song 0's album lies in the hidden folder.
        assertTrue(MediaStoreQueries.allSongsHidden("ALBUMS", String.valueOf(songs.get(0).albumId)));
    }

    @Test
    public void theLibraryScanFillsTheArtistTable() {
        // A one-element-per-value array lets the anonymous listener write results out: [0] is the
        // max, [1] the last progress value.
        final int[] progress = {0, 0};
        MediaStoreQueries.scanArtists(new LibraryProgressListener() {
            public void setMaxProgress(int max) { progress[0] = max; }
            public void setProgress(int p) { progress[1] = p; }
        }, app);

        // Sorting by track count descending puts the artist with 4 tracks and 2 albums first,
        // ahead of the one with 2 tracks and 1 album.
        Cursor c = app.getDatabaseHelper().getDatabase().rawQuery(
                "SELECT * FROM ArtistTable ORDER BY noOfTracksByArtist DESC", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Aria Fields", c.getString(c.getColumnIndex("artistName")));
        assertEquals(4, c.getInt(c.getColumnIndex("noOfTracksByArtist")));
        assertEquals(2, c.getInt(c.getColumnIndex("noOfAlbumsByArtist")));
        c.moveToNext();
        assertEquals("Ben Carver", c.getString(c.getColumnIndex("artistName")));
        assertEquals(2, c.getInt(c.getColumnIndex("noOfTracksByArtist")));
        assertEquals(1, c.getInt(c.getColumnIndex("noOfAlbumsByArtist")));
        c.close();
        // The max progress equals the number of artists found, 2.
        assertEquals(2, progress[0]);
        // The scan clears the first-launch flag. The default passed is true, so a missing key
        // would fail the check. The scan also leaves 16 equalizer presets in the database.
        assertFalse(Preferences.getInstance().getBoolean(Preferences.PrefKey.FIRST_LAUNCH, true));
        Cursor presets = app.getDatabaseHelper().getEqPresets();
        assertEquals(16, presets.getCount());
        presets.close();
    }

    @Test
    public void anAlbumIsFoundByItsId() {
        // Filtering "ALBUMS" by one album id yields exactly that album, with the name and artist
        // stored on the song.
        ArrayList<Album> albums = MediaStoreQueries.queryAlbums("ALBUMS", String.valueOf(songs.get(4).albumId));
        assertEquals(1, albums.size());
        assertEquals(songs.get(4).album, albums.get(0).name);
        assertEquals(songs.get(4).artist, albums.get(0).artist);
    }

    @Test
    public void queriesCloseTheirCursors() {
        // ShadowCloseGuard collects resources reported as not closed. An unchanged count after the
        // two queries shows they added none.
        int open = ShadowCloseGuard.getErrors().size();
        // With no folder hidden in this test, the album is not fully hidden, so the result is
        // false.
        assertFalse(MediaStoreQueries.allSongsHidden("ALBUMS", String.valueOf(songs.get(0).albumId)));
        assertFalse(MediaStoreQueries.getGenreIdForAudio(String.valueOf(songs.get(0).id)).isEmpty());
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }
}
