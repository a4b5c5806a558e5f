/*
 * Drives ActivityCommon, the shared list screen, which is opened with a source and a value in the
 * same way the app's adapters open it. The tests cover playlists, artists, favourites, top tracks,
 * recently played, recently added, the song picker and the app's own list. The static helpers
 * start, runService, settle and texts are also used by the album and search tests. The usual cycle
 * is: start the app, open a screen and settle, act through clicks, popup listeners or dialog
 * buttons, settle again, then check the shown text, the stored preferences, the database helper or
 * the running music service.
 */
package com.welvirel.tl.ss.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.channguyen.rsv.RangeSliderView;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.playList.AddSongToPlayList;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import host.Host;
import host.Services;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ActivityCommonTest {
    private Common app;
    private ArrayList<Song> songs;

    @Before
    public void setUp() {
        app = start();
        songs = MediaStoreQueries.querySongs("SONGS", "");
    }

    // The device with its library; background loads run at once.
    public static Common start() {
        // The Preferences and PlaylistManager singletons are cleared so that each test builds
        // fresh ones instead of reusing the previous test's state.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        Common app = (Common) Host.install();
        // AsyncTasks run inline on the thread that executes them, and Rx io work below runs on a
        // trampoline on the calling thread. Loads therefore finish before the next line, and only
        // their posts to the main looper remain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        return app;
    }

    @Test
    public void playlistShowsItsSongsPlaysAllAndShuffles() {
        // The playlist holds songs 1 and 3, so song 0 must not appear and the count must read "2
        // tracks".
        ActivityCommon screen = open("PlaylistFragment", playlist(songs.get(1), songs.get(3)));
        String shown = texts(screen.findViewById(R.id.common_container));
        assertTrue(shown.contains(songs.get(1).title) && shown.contains(songs.get(3).title));
        assertFalse(shown.contains(songs.get(0).title));
        assertEquals("2 tracks", ((TextView) screen.findViewById(R.id.common_count)).getText().toString());

        screen.findViewById(R.id.common_play_all).performClick();
        // Play all starts from the first playlist member, so song 1 must be current once the
        // service runs.
        MusicService service = runService(app);
        assertEquals(songs.get(1).title, service.getCurrentSong().title);
        screen.findViewById(R.id.common_shuffle).performClick();
        settle();
        // Shuffle stores shuffle mode 1 in preferences, and the queue still holds both playlist
        // songs.
        assertEquals(1, Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0));
        assertEquals(2, service.getQueue().size());
    }

    @Test
    public void artistShowsItsTracksAndAlbumsAndIsSavedToFavourites() {
        ActivityCommon screen = open("FROM_ARTIST", String.valueOf(songs.get(0).artistId));
        String shown = texts(screen.findViewById(R.id.common_container));
        assertTrue(shown.contains("Night Drive") && shown.contains("Open Sky") && shown.contains("City Lines"));
        // The artist of song 0 owns the three named albums' tracks. "Old Harbor" and "Stone Road"
        // belong to the other artist, so they must not appear.
        assertFalse(shown.contains("Old Harbor") || shown.contains("Stone Road"));

        screen.findViewById(R.id.common_favorite).performClick();
        // The favourite button saves the page as a home item whose source is the call source it
        // was opened with.
        assertEquals("FROM_ARTIST", app.getDatabaseHelper().getFavoriteItems().get(0).source);
    }

    @Test
    public void artistOutlivesAnEarlySongChangeAndARecreate() {
        Intent intent = new Intent(app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "List")
                .putExtra("CALL_FROM_CLASS", "FROM_ARTIST").putExtra("ADAPTER_VALUE", String.valueOf(songs.get(0).artistId));
        ActivityController<ActivityCommon> controller = Robolectric.buildActivity(ActivityCommon.class, intent).create().start();
        // the song changes before the artist's pages are laid out
        app.sendBroadcast(new Intent(MusicService.UPDATE_NOW_PLAYING_UI));
        // The broadcast is handled while the activity is only created and started, before its
        // pages are laid out. The activity is then made visible and recreated, and the artist's
        // tracks must still be shown.
        settle();
        controller.postCreate(null).resume().visible();
        settle();
        controller.recreate();
        settle();
        assertTrue(texts(controller.get().findViewById(R.id.common_container)).contains("Night Drive"));
    }

    @Test
    public void favouritesTopTracksAndRecentlyPlayedAreCleared() {
        // All songs become favourites, song 2 goes through addSongById and song 4 through
        // insertSongById. This gives the favourites, top tracks and recently played screens
        // something to clear.
        app.getDatabaseHelper().addToFavorites(songs);
        app.getDatabaseHelper().addSongById(songs.get(2).id);
        app.getDatabaseHelper().insertSongById(songs.get(4).id);
        ActivityCommon favourites = open("FavoriteFragment", "-2");
        assertTrue(texts(favourites.findViewById(R.id.common_container)).contains(songs.get(5).title));
        tool(favourites, "Remove favorites");
        confirm();
        assertTrue(app.getDatabaseHelper().getFavoriteSongs().isEmpty());
        assertFalse(texts(favourites.findViewById(R.id.common_container)).contains(songs.get(5).title));

        // Value "-3" opens top tracks and "-4" opens recently played. Each list's clear item is
        // confirmed through its dialog.
        tool(open("PlaylistFragment", "-3"), "Clear top tracks");
        confirm();
        assertTrue(app.getDatabaseHelper().getTopTracks().isEmpty());
        tool(open("PlaylistFragment", "-4"), "Clear recently played");
        confirm();
        assertTrue(app.getDatabaseHelper().getRecentSongs().isEmpty());
    }

    @Test
    public void recentlyAddedPeriodIsSet() {
        ActivityCommon recent = open("PlaylistFragment", "-1");
        // With the default period, "Old Harbor" is not among the recently added songs.
        assertFalse(texts(recent.findViewById(R.id.common_container)).contains("Old Harbor"));
        tool(recent, "Recently added: weeks to include");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RangeSliderView slider = dialog.findViewById(R.id.rsv_small);
        // The slider's listener is taken by reflection and called directly. Position 5 is then
        // saved as 6 weeks, and the longer period brings "Old Harbor" into the list.
        ReflectionHelpers.<RangeSliderView.OnSlideListener>getField(slider, "listener").onSlide(5);
        confirm();
        assertEquals(6, Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1));
        assertTrue(texts(recent.findViewById(R.id.common_container)).contains("Old Harbor"));
    }

    @Test
    public void songsAreTickedIntoThePlaylistWithTheSearch() {
        String id = playlist(songs.get(0));
        // The picker opens from the playlist's "Add songs" tool. Searching "Rain" leaves one row.
        // Ticking it and pressing OK appends "Neon Rain" after the playlist's existing first song
        // and closes the picker.
        tool(open("PlaylistFragment", id), "Add songs");
        AddSongToPlayList picker = Robolectric.buildActivity(AddSongToPlayList.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("Rain", false);
        settle();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        shadowOf(picker).clickMenuItem(R.id.menu_ok);
        ArrayList<Song> members = MediaStoreQueries.querySongs("PLAYLISTS", id);
        assertEquals(Arrays.asList(songs.get(0).title, "Neon Rain"), Arrays.asList(members.get(0).title, members.get(1).title));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void recentlyAddedOkWithoutSlidingKeepsTheShownWeeks() {
        // If OK is pressed without sliding, the stored 3 weeks must stay unchanged and must not
        // fall back to the default of 1.
        Preferences.getInstance().putInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 3);
        tool(open("PlaylistFragment", "-1"), "Recently added: weeks to include");
        confirm();
        assertEquals(3, Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1));
    }

    @Test
    public void songPickerWithoutTheAudioPermissionSaysSo() {
        // Without READ_MEDIA_AUDIO the picker shows its empty view instead of a song list.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        AddSongToPlayList picker = Robolectric.buildActivity(AddSongToPlayList.class,
                new Intent(app, AddSongToPlayList.class).putExtra("ID_PLAYLIST", 1L)).setup().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void ownListPlaysAllItsSongs() {
        // Songs 4 and 5 are the only favourites. Play all must therefore queue exactly two songs
        // and start with the first favourite as the helper returns it.
        app.getDatabaseHelper().addToFavorites(new ArrayList<>(songs.subList(4, 6)));
        ActivityCommon screen = open(ActivityCommon.callSource, "");
        screen.findViewById(R.id.common_play_all).performClick();
        MusicService service = runService(app);
        assertEquals(2, service.getQueue().size());
        assertEquals(app.getDatabaseHelper().getFavoriteSongs().get(0).title, service.getCurrentSong().title);
    }

    /**
     * Creates a playlist named "Road Trip" in the media store, adds the given songs in order, and
     * returns its id as the value string for the screen.
     */
    private String playlist(Song... members) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        int id = MusicUtils.idForPlaylist(app, "Road Trip");
        MusicUtils.addSongsToPlaylist(app, id, new ArrayList<>(Arrays.asList(members)));
        return String.valueOf(id);
    }

    // As PlaylistAdapter, HomeAdapter and SongPageAdapter open it.
    private ActivityCommon open(String source, String value) {
        // The title extra is only a label. The screen's content is chosen by CALL_FROM_CLASS
        // together with ADAPTER_VALUE.
        Intent intent = new Intent(app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "List")
                .putExtra("CALL_FROM_CLASS", source).putExtra("ADAPTER_VALUE", value);
        // setup runs create, start, resume and visible, and settle then lets the screen's loads
        // reach it.
        ActivityCommon screen = Robolectric.buildActivity(ActivityCommon.class, intent).setup().get();
        settle();
        return screen;
    }

    /**
     * Opens the tools popup and calls its item listener directly on every item whose title matches
     * exactly. Nothing happens when no title matches.
     */
    private void tool(ActivityCommon screen, String title) {
        screen.findViewById(R.id.common_tools).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        }
        settle();
    }

    private void confirm() {
        // Presses OK on the latest alert dialog, then settles so the action's results reach the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Settles both before and after Services.run, so what the click posted is handled first and
     * what the run posts is handled before the service is read.
     */
    public static MusicService runService(Common app) {
        settle();
        Services.run();
        settle();
        return app.getService();
    }

    // The background loads run at once, so their results reach the screen on the next frames.
    public static void settle() {
        // Idling only 100 ms of looper time runs the posts that are due, without waiting out long
        // delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the text of every TextView under view, depth first in child order, each followed by
     * "|". A plain View returns an empty string.
     */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
