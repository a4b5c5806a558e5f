/*
 * Checks the playlist database that backs favourites, top tracks, recently played and the saved
 * play queue, working on the songs that the media-store query returns for each test. Each test
 * writes through the PlaylistManager taken from the freshly installed app. It then reads the
 * result back through the same manager, through a "PLAYLISTS" media-store query, or through a
 * newly built manager. The clearing paths are tested by confirming the app's own dialogs, so the
 * whole route from the OK button to the database is covered.
 */
package com.welvirel.tl.ss.music.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.createplaylist.ClearRecentlyPlayedDialog;
import com.welvirel.tl.ss.music.createplaylist.ClearTopTracksDialog;
import com.welvirel.tl.ss.music.createplaylist.UnfavoriteDialog;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private Common app;
    private PlaylistManager db;
    private ArrayList<Song> songs;

    @Before
    public void setUp() {
        // Both singletons are set back to null before the app is installed, so this test gets
        // instances made for the new app and not ones left by an earlier test in the same run.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        app = (Common) Host.install();
        db = app.getDatabaseHelper();
        songs = MediaStoreQueries.querySongs("SONGS", "");
    }

    private static List<String> titles(List<Song> list) {
        List<String> titles = new ArrayList<>();
        for (Song song : list) titles.add(song.title);
        return titles;
    }

    // Shows one of the app's confirmation dialogs and presses OK.
    private void confirm(DialogFragment dialog) {
        // DialogFragment.show needs a FragmentManager, so a bare FragmentActivity is started only
        // to host the dialog.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        dialog.show(activity.getSupportFragmentManager(), "confirm");
        // The fragment transaction from show() is posted to the main looper. Without this idle,
        // getDialog() would still be null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second idle lets any work posted by the OK handler run before the caller asserts on
        // the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesAreAddedRemovedAndCleared() {
        db.addToFavorites(songs.get(3));
        db.addToFavorites(new ArrayList<>(Arrays.asList(songs.get(0), songs.get(1))));
        // Song 1 was added as a favourite on the line above, so toggling it here removes it again.
        // That leaves songs 0 and 3 as the only favourites.
        db.toggleFavorite(songs.get(1));
        assertTrue(db.isFavorite(songs.get(0).id));
        assertFalse(db.isFavorite(songs.get(1).id));
        // The expected order is song 0 and then song 3, even though song 3 was added first.
        // Insertion order is therefore not what this list keeps.
        assertEquals(Arrays.asList(songs.get(0).title, songs.get(3).title), titles(db.getFavoriteSongs()));
        // The "-2" playlist query is expected to hold the same favourites in the same order, so
        // song 3 is its entry at index 1.
        assertEquals(songs.get(3).path, MediaStoreQueries.querySongs("PLAYLISTS", "-2").get(1).path);

        confirm(new UnfavoriteDialog());
        assertTrue(db.getFavoriteSongs().isEmpty());
    }

    @Test
    public void topTracksAndRecentlyPlayedKeepTheirOrderAndClear() {
        Song a = songs.get(0), b = songs.get(1), c = songs.get(2);
        // In this play order b is played three times, a twice and c once, and b is the last song
        // played. Both lists therefore expect the order b, a, c.
        for (Song played : Arrays.asList(a, b, c, b, a, b)) {
            db.addSongById(played.id);
            db.insertSongById(played.id);
        }
        assertEquals(Arrays.asList(b.title, a.title, c.title), titles(db.getTopTracks()));
        assertEquals(Arrays.asList(b.title, a.title, c.title), titles(db.getRecentSongs()));
        // Playing c once more moves it to the front of the recent list, so the "-4" query is
        // expected to return c, b, a.
        db.insertSongById(c.id);
        assertEquals(Arrays.asList(c.title, b.title, a.title), titles(MediaStoreQueries.querySongs("PLAYLISTS", "-4")));

        confirm(new ClearTopTracksDialog());
        confirm(new ClearRecentlyPlayedDialog());
        assertTrue(db.getTopTracks().isEmpty());
        assertTrue(db.getRecentSongs().isEmpty());
    }

    @Test
    public void theQueueIsSavedAndRestored() {
        ArrayList<Song> queue = new ArrayList<>(Arrays.asList(songs.get(4), songs.get(0), songs.get(2)));
        db.saveQueue(queue);
        // The same queue is saved twice. The restore must still give exactly these three songs, so
        // a second save must not append a duplicate copy.
        db.saveQueue(queue);

        // The queue is read through a new manager, so it must come from storage and not from
        // fields held by db.
        List<Song> restored = new PlaylistManager(app).getQueue();
        assertEquals(titles(queue), titles(restored));
        // Path and duration are compared as well as titles, which shows that a restored Song
        // carries more than its title.
        assertEquals(queue.get(0).path, restored.get(0).path);
        assertEquals(queue.get(0).duration, restored.get(0).duration);
    }
}
