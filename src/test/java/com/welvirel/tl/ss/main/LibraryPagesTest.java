/*
 * Drives the main screen's library pages one at a time: tracks, albums, artists, favourites,
 * playlists and folders, plus the edit bar that acts on a selection. Each test picks a page by
 * storing it as the last page used, starting SSmusicActivity, and taking that page's fragment
 * view. It then acts through clicks, long clicks, sort popups, dialogs and raw touch events.
 * Afterwards it reads the visible texts with a given id in screen order and checks them, along
 * with the media store, the database helper, the running service or the started intents. Several
 * tests cover taps and sort picks that arrive while a list is still reloading.
 */
package com.welvirel.tl.ss.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.music.album.AlbumActivity;
import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.main.favorite.HomeItem;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.adapter.ArtistFragment;
import com.welvirel.tl.ss.music.adapter.SongPageAdapter;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songlist.SongListFragment;
import com.welvirel.tl.ss.music.tagEditor.Id3TagEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Services;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class LibraryPagesTest {

    private Common app;
    private SSmusicActivity activity;
    private ActivityController<SSmusicActivity> screen;

    @Before
    public void setUp() {
        // Fresh Preferences and PlaylistManager singletons are created and AsyncTasks run inline,
        // so loads finish during the call. Artists are scanned up front because the artist and
        // search data depend on them.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (Common) Host.install();
        MediaStoreQueries.scanArtists(null, app);
    }

    @Test
    public void tracksListSortAndPlay() {
        // Page 2 is the tracks list, which is sorted by title at first.
        View tracks = start(SongListFragment.class, 2);
        assertEquals(asList("Morning Light", "Neon Rain", "Night Drive", "Old Harbor", "Paper Boats", "River Song"),
                texts(tracks, R.id.listViewTitleText));
        // the fast scroller at the middle of the header and six rows points at "Night Drive"
        ViewGroup scroller = tracks.findViewById(R.id.fast_scroller);
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, scroller.getWidth() - 1, scroller.getHeight() / 2f, 0));
        assertEquals("N", ((TextView) scroller.getChildAt(0)).getText().toString());
        // Play all starts the first song. Tapping a row plays that song, and only the playing row
        // shows its visualizer.
        tracks.findViewById(R.id.song_playall).performClick();
        assertEquals("Morning Light", playing().title);
        row(tracks, "Night Drive").performClick();
        assertEquals("Night Drive", playing().title);
        assertEquals(View.VISIBLE, row(tracks, "Night Drive").findViewById(R.id.visualizer).getVisibility());
        assertEquals(View.GONE, row(tracks, "Neon Rain").findViewById(R.id.visualizer).getVisibility());
        // Shuffle all starts playback and stores shuffle mode 1.
        tracks.findViewById(R.id.song_shuffall).performClick();
        assertTrue(app.getService().isPlaying());
        assertEquals(1, Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0));

        // Sorting by artist groups Aria Fields' four tracks before Ben Carver's two. Sorting by
        // date shows Ben Carver's tracks first.
        sort(tracks, R.id.song_artist);
        assertEquals(asList("Aria Fields", "Aria Fields", "Aria Fields", "Aria Fields", "Ben Carver", "Ben Carver"),
                texts(tracks, R.id.listViewSubText));
        sort(tracks, R.id.song_date);
        assertEquals(asList("Ben Carver", "Ben Carver", "Aria Fields", "Aria Fields", "Aria Fields", "Aria Fields"),
                texts(tracks, R.id.listViewSubText));
        // "name" is the file name, which starts with the track number
        sort(tracks, R.id.song_name);
        assertEquals(asList("Morning Light", "Night Drive", "Old Harbor", "Neon Rain", "Paper Boats", "River Song"),
                texts(tracks, R.id.listViewTitleText));

        // a scroll while the reloaded rows are still arriving
        RecyclerView list = (RecyclerView) row(tracks, "Morning Light").getParent();
        // The list is forced to 400 by 100 pixels so that only part of it is laid out. Then
        // reloadSongs runs and the list scrolls 300 pixels before the new rows have arrived.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 100);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof SongListFragment) ((SongListFragment) fragment).reloadSongs();
        list.scrollBy(0, 300);
        settle();
        // After settling, all six titles are still there, so the scroll during the reload neither
        // lost nor doubled any rows.
        assertEquals(6, texts(tracks, R.id.listViewTitleText).size());
    }

    @Test
    public void albumsListAndSort() {
        // Page 3 is the albums grid. The release sort reverses the name order for these three
        // albums, and the artist sort moves Ben Carver's "Stone Road" to the end.
        View albums = start(AlbumFragment.class, 3);
        assertEquals(asList("City Lines", "Open Sky", "Stone Road"), texts(albums, R.id.gridViewTitleText));
        sort(albums, R.id.release);
        assertEquals(asList("Stone Road", "Open Sky", "City Lines"), texts(albums, R.id.gridViewTitleText));
        sort(albums, R.id.artist);
        assertEquals("Stone Road", texts(albums, R.id.gridViewTitleText).get(2));
        sort(albums, R.id.name);
        assertEquals(asList("City Lines", "Open Sky", "Stone Road"), texts(albums, R.id.gridViewTitleText));
        // Sharing the selected album sends its two tracks. Deleting it after OK removes it from
        // the grid.
        select(albums, "Stone Road");
        bar(R.id.bot_share);
        assertEquals(2, shared().size());
        select(albums, "Stone Road");
        bar(R.id.bot_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(asList("City Lines", "Open Sky"), texts(albums, R.id.gridViewTitleText));
    }

    @Test
    public void artistsListCountsAndSort() {
        // Page 4 is the artists list. Each subtitle joins the album count and the track count with
        // " | ": Aria Fields has 2 albums and 4 tracks, Ben Carver has 1 album and 2 tracks.
        View artists = start(ArtistFragment.class, 4);
        assertEquals(asList("Aria Fields", "Ben Carver"), texts(artists, R.id.listViewTitleText));
        String albums = app.getString(R.string.alb_count), tracks = app.getString(R.string.track_count);
        assertEquals(asList("2 " + albums + " | 4 " + tracks, "1 " + albums + " | 2 " + tracks), texts(artists, R.id.listViewSubText));
        // The track-count sort puts Ben Carver, with fewer tracks, first. Sharing Aria Fields
        // sends all four of that artist's tracks.
        sort(artists, R.id.num_track);
        assertEquals(asList("Ben Carver", "Aria Fields"), texts(artists, R.id.listViewTitleText));
        select(artists, "Aria Fields");
        bar(R.id.bot_share);
        assertEquals(4, shared().size());
    }

    @Test
    public void favouritesShowSavedTilesAndRemoveThem() {
        // An album tile, an artist tile and a genre tile are saved for the first song. The genre
        // value is parsed from the media store's genre id for that song.
        Song song = MediaStoreQueries.querySongs("SONGS", "").get(0);
        save(AlbumActivity.class.getSimpleName(), R.string.album, song.albumId, song.album);
        save(SongPageAdapter.ARTIST_SOURCE, R.string.artist, song.artistId, song.artist);
        save(GenreAdapter.callSource, R.string.genres, Long.parseLong(MediaStoreQueries.getGenreIdForAudio(String.valueOf(song.id))), "Pop");
        View favourites = start(FavoriteFragment.class, 0);
        // Page 0 always leads with the built-in favourites tile, followed by the saved tiles in
        // saving order. Only the saved tiles carry a type label.
        assertEquals(asList(app.getString(R.string.favourites), song.album, song.artist, "Pop"), texts(favourites, R.id.gridViewTitleText));
        assertEquals(asList(app.getString(R.string.album), app.getString(R.string.artist), app.getString(R.string.genres)),
                texts(favourites, R.id.center_text1_fav));

        // Long-pressing selects the "Pop" tile and the remove button deletes it. The built-in tile
        // and the other two saved tiles stay, both on screen and in the database.
        row(favourites, "Pop").performLongClick();
        bar(R.id.bot_remove);
        assertEquals(asList(app.getString(R.string.favourites), song.album, song.artist), texts(favourites, R.id.gridViewTitleText));
        assertEquals(2, app.getDatabaseHelper().getFavoriteItems().size());
    }

    @Test
    public void playlistsCreateRenameDelete() {
        // A playlist is created directly in the media store before the page opens. Page 1 shows
        // the four built-in lists, and only user playlists appear under listViewTitleText.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        View playlists = start(PlaylistFragment.class, 1);
        assertEquals(asList("Recently added", "Favorites", "Top tracks", "Recently played"), texts(playlists, R.id.title));
        assertEquals(asList("Road Trip"), texts(playlists, R.id.listViewTitleText));

        // New and renamed playlists appear in name order, so "Gym" comes before "Road Trip", and
        // after the rename "Run" comes after it.
        playlists.findViewById(R.id.playlist_create).performClick();
        type(R.id.edit_text_playlist, "Gym");
        assertEquals(asList("Gym", "Road Trip"), texts(playlists, R.id.listViewTitleText));

        row(playlists, "Gym").performLongClick();
        bar(R.id.bot_rename);
        type(R.id.edit_text_playlist, "Run");
        assertEquals(asList("Road Trip", "Run"), texts(playlists, R.id.listViewTitleText));

        row(playlists, "Road Trip").performLongClick();
        bar(R.id.bot_delete);
        assertEquals(asList("Run"), texts(playlists, R.id.listViewTitleText));
        // Once "Road Trip" is deleted it can no longer be found by name, and the lookup returns
        // -1.
        assertEquals(-1, MusicUtils.idForPlaylist(app, "Road Trip"));

        // made from Add to… while the main screen is stopped, it shows on return
        screen.pause().stop();
        Intent add = new Intent(app, AddOptionActivity.class).putExtra("BOTTOM_ADD_DATA", new AddOptionData(MediaStoreQueries.querySongs("SONGS", "")));
        AddOptionActivity sheet = Robolectric.buildActivity(AddOptionActivity.class, add).setup().get();
        settle();
        ((RecyclerView) sheet.findViewById(R.id.add_option_list)).getChildAt(0).performClick();
        type(R.id.edit_text_playlist, "Mix");
        screen.restart().resume();
        settle();
        assertEquals(asList("Mix", "Run"), texts(playlists, R.id.listViewTitleText));
    }

    @Test
    public void hidingAFolderRemovesItsTracks() {
        // Page 5 lists folder paths. The folder of the fourth queried song holds both Stone Road
        // tracks.
        View folders = start(FolderFragment.class, 5);
        List<String> paths = texts(folders, R.id.listViewTitleText);
        assertEquals(3, paths.size());
        String stoneRoad = new File(MediaStoreQueries.querySongs("SONGS", "").get(3).path).getParent();
        assertTrue(paths.contains(stoneRoad));
        row(folders, stoneRoad).findViewById(R.id.item_container).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());

        View tracks = start(SongListFragment.class, 2);
        assertEquals(asList("Morning Light", "Neon Rain", "Night Drive", "Paper Boats"), texts(tracks, R.id.listViewTitleText));
    }

    @Test
    public void editBarActsOnTheSelection() {
        // "River Song" lives on a removable card, outside the primary storage
        File card = new File(app.getFilesDir(), "1A2B-3C4D/Music/River Song.wav");
        // The file and its DATA column are moved under a folder named like a card volume.
        // DeleteTracksTask later turns that path into a document id inside the granted tree.
        card.getParentFile().mkdirs();
        assertTrue(new File(MediaStoreQueries.querySongs("SONGS", "").get(5).path).renameTo(card));
        ContentValues moved = new ContentValues();
        moved.put(MediaStore.Audio.Media.DATA, card.getPath());
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, moved, MediaStore.Audio.Media.TITLE + "=?", new String[]{"River Song"});
        View tracks = start(SongListFragment.class, 2);
        // The first row is selected with a long click and the others with clicks. Play starts the
        // first selected song, and share sends both.
        select(tracks, "Neon Rain", "Paper Boats");
        bar(R.id.bot_play);
        assertEquals("Neon Rain", playing().title);

        select(tracks, "Neon Rain", "Paper Boats");
        bar(R.id.bot_share);
        assertEquals(2, shared().size());

        select(tracks, "Neon Rain", "Paper Boats");
        bar(R.id.bot_add);
        // The add intent carries the selected songs as AddOptionData, and the tag editor gets the
        // selected file's path.
        Intent add = started(AddOptionActivity.class.getName());
        assertEquals(2, ((AddOptionData) add.getSerializableExtra("BOTTOM_ADD_DATA")).getSongs().size());

        select(tracks, "Paper Boats");
        bar(R.id.bot_edit_tag);
        Intent tag = started(Id3TagEditorActivity.class.getName());
        assertTrue(tag.getStringExtra("SONG_PATH").endsWith("Paper Boats.wav"));

        String path = tag.getStringExtra("SONG_PATH");
        // Deleting the two songs removes Paper Boats' file and both media store rows, leaving four
        // songs.
        select(tracks, "Neon Rain", "Paper Boats");
        bar(R.id.bot_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(path).exists());
        assertEquals(4, MediaStoreQueries.querySongs("SONGS", "").size());
        assertEquals(asList("Morning Light", "Night Drive", "Old Harbor", "River Song"), texts(tracks, R.id.listViewTitleText));

        // the card's folder is granted first, then the chosen song is the one offered and deleted
        select(tracks, "River Song");
        bar(R.id.bot_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult pick;
        // Started-for-result intents are skipped until the folder picker appears. It answers with
        // the tree "1A2B-3C4D:", so the volume is "1A2B-3C4D" and River Song's path maps into that
        // tree.
        do pick = shadowOf(activity).getNextStartedActivityForResult(); while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(pick.intent.getAction()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:")));
        settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the grant, the confirm dialog names the chosen file. Confirming it removes the
        // file from the card folder and the song from the list and the media store.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("River Song.wav"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(card.exists());
        assertEquals(asList("Morning Light", "Night Drive", "Old Harbor"), texts(tracks, R.id.listViewTitleText));
        assertEquals(3, MediaStoreQueries.querySongs("SONGS", "").size());
    }

    // opens the main screen on the page last used
    private View start(Class<? extends Fragment> pageType, int lastPage) {
        // Any earlier screen is fully torn down first, so only one main screen exists at a time.
        if (screen != null) screen.pause().stop().destroy();
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, lastPage);
        screen = Robolectric.buildActivity(SSmusicActivity.class).setup();
        activity = screen.get();
        settle();
        // The first fragment of the requested type returns its view. Asking for a page that is not
        // present fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (pageType.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(pageType.getSimpleName() + " is not a page");
    }

    // the next started activity of this class or action
    private Intent started(String name) {
        Intent intent;
        // Every started activity up to the match is used up. A match is found either by the
        // intent's action or by its component's class name.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (name.equals(intent.getAction()) || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError(name + " was not started");
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // Only views that are shown count, so hidden rows and other pages' texts are left out. The
        // order follows the view tree, which is the screen order here.
        if (view.getId() == id && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }

    // the list row that shows the text
    private static View row(View view, String text) {
        // The text must match exactly. The loop climbs from the text to the ancestor that is a
        // direct child of a RecyclerView, which is the row. The method returns null when no view
        // shows the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }

    private void select(View list, String first, String... more) {
        // The long click enters selection mode on the first row, and each later click toggles one
        // more row.
        row(list, first).performLongClick();
        settle();
        for (String text : more) {
            row(list, text).performClick();
            settle();
        }
    }

    /**
     * Opens the list's sort popup and calls its listener directly with the chosen item.
     */
    private static void sort(View list, int item) {
        list.findViewById(R.id.sort_song).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        settle();
    }

    // a tap on the edit bar's button
    private void bar(int id) {
        // Settles first so the edit bar has appeared. The tap is sent as raw down and up events,
        // so it goes through the button's touch handling the way a finger would.
        settle();
        View button = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
    }

    private static void type(int field, String text) {
        settle();
        // Fills the field in the latest dialog and presses OK, which commits the name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void save(String source, int type, long value, String title) {
        HomeItem item = new HomeItem();
        item.source = source;
        // The type is stored as the shown label string, not as the resource id.
        item.type = app.getString(type);
        item.value = String.valueOf(value);
        item.title = title;
        app.getDatabaseHelper().save(item);
    }

    private ArrayList<Uri> shared() {
        // The share goes through a chooser that wraps a SEND_MULTIPLE intent, and the shared items
        // are that intent's stream URIs.
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        return share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private Song playing() {
        // The service is run and the looper settled before the current song is read.
        Services.run();
        settle();
        return app.getService().getCurrentSong();
    }

    @Test
    public void picksWhileTheListIsUpdating() {
        View artists = start(ArtistFragment.class, 4);
        // Two sort orders are picked without settling in between, and the second one, by name,
        // must win.
        pickTwoOrders(artists, R.id.num_track, R.id.name);
        assertEquals(asList("Aria Fields", "Ben Carver"), texts(artists, R.id.listViewTitleText));
        // in edit mode a second tap before the list is laid out again is dropped
        row(artists, "Aria Fields").performLongClick();
        settle();
        // The second tap on "Ben Carver" comes before the list is laid out again, so it is dropped
        // and the row stays selected. Sharing then sends 4 plus 2 tracks, 6 in all.
        row(artists, "Ben Carver").performClick();
        row(artists, "Ben Carver").performClick();
        bar(R.id.bot_share);
        assertEquals(6, shared().size());

        View albums = start(AlbumFragment.class, 3);
        pickTwoOrders(albums, R.id.release, R.id.name);
        assertEquals(asList("City Lines", "Open Sky", "Stone Road"), texts(albums, R.id.gridViewTitleText));
    }

    // the second order is picked while the first one's rows are still arriving
    private static void pickTwoOrders(View list, int first, int second) {
        // Both picks happen before any settle, so the first order's rows are still arriving when
        // the second order is picked.
        for (int item : new int[]{first, second}) {
            list.findViewById(R.id.sort_song).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        }
        settle();
    }

    @Test
    public void playlistHeldSelectsAndATapDuringAReloadIsIgnored() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        View road = row(start(PlaylistFragment.class, 1), "Road Trip");
        // a press held past the long-press time selects the row; no click follows to toggle it
        long t = SystemClock.uptimeMillis();
        // The looper idles one second between down and up, which is past the long-press time.
        // title_edit then shows a selection count of 1.
        road.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        road.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        TextView title = activity.findViewById(R.id.title_edit);
        assertEquals("1", title.getText().toString());
        // a tap that lands after a reload, before the next frame lays the list out
        ShadowChoreographer.setPaused(true);
        app.sendBroadcast(new Intent("UPDATE_PLAYLIST"));
        shadowOf(Looper.getMainLooper()).idle();
        road.performClick();
        ShadowChoreographer.setPaused(false);
        settle();
        assertEquals("1", title.getText().toString());
    }
}
