/*
 * Exercises the add-to sheet, which receives two picked songs and lists, by row, a new playlist,
 * the queue, favourites and then the existing playlists. Each test builds the sheet from an intent
 * carrying the songs, taps a row by child index and checks where that row wrote. Playlist members
 * are read through the PLAYLISTS query, the queue through the service and favourites through the
 * database helper. start and settle come from ActivityCommonTest.
 */
package com.welvirel.tl.ss.main.bottom;

import static com.welvirel.tl.ss.main.ActivityCommonTest.runService;
import static com.welvirel.tl.ss.main.ActivityCommonTest.settle;
import static com.welvirel.tl.ss.main.ActivityCommonTest.start;
import static com.welvirel.tl.ss.main.ActivityCommonTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddOptionActivityTest {
    private Common app;
    private ArrayList<Song> picked;

    @Before
    public void setUp() {
        app = start();
        ArrayList<Song> songs = MediaStoreQueries.querySongs("SONGS", "");
        // subList is a view on songs, so the songs at indices 1 and 2 are copied into their own
        // list.
        picked = new ArrayList<>(songs.subList(1, 3));
    }

    // As the edit bar's Add sends the selected songs.
    private AddOptionActivity open() {
        // The songs travel under the BOTTOM_ADD_DATA key, wrapped in AddOptionData.
        Intent intent = new Intent(app, AddOptionActivity.class).putExtra("BOTTOM_ADD_DATA", new AddOptionData(picked));
        AddOptionActivity sheet = Robolectric.buildActivity(AddOptionActivity.class, intent).setup().get();
        settle();
        return sheet;
    }

    private void tap(AddOptionActivity sheet, int row) {
        ((RecyclerView) sheet.findViewById(R.id.add_option_list)).getChildAt(row).performClick();
        settle();
    }

    @Test
    public void songsGoToANewPlaylistWhichOpens() {
        AddOptionActivity sheet = open();
        // Saving fills the new playlist with both songs and opens it in ActivityCommon, with the
        // playlist id passed as a string under ADAPTER_VALUE.
        newPlaylist(sheet, "Road Trip");
        int id = MusicUtils.idForPlaylist(app, "Road Trip");
        assertEquals(2, MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(id)).size());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityCommon.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(id), opened.getStringExtra("ADAPTER_VALUE"));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void songsGoToTheQueue() {
        tap(open(), 1);
        // Row 1 adds the picked songs to the service's queue, so the queue size equals the number
        // of picked songs.
        assertEquals(picked.size(), runService(app).getQueue().size());
    }

    @Test
    public void songsGoToFavourites() {
        AddOptionActivity sheet = open();
        tap(sheet, 2);
        // Row 2 stores both songs as favourites and closes the sheet.
        assertEquals(2, app.getDatabaseHelper().getFavoriteSongs().size());
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void songsGoToAnExistingPlaylist() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Evening");
        // A playlist inserted straight into the media store appears as row 3, after the three
        // fixed rows.
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        AddOptionActivity sheet = open();
        assertTrue(texts(sheet.findViewById(R.id.add_option_list)).contains("Evening"));
        tap(sheet, 3);
        ArrayList<Song> members = MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(MusicUtils.idForPlaylist(app, "Evening")));
        // Order is kept, so the first member is the first picked song.
        assertEquals(picked.get(0).title, members.get(0).title);
        assertEquals(2, members.size());
    }

    @Test
    public void aNewPlaylistIsNotMistakenForOneNamedInOtherCase() {
        // Creating EVENING first must not make Evening count as already existing. Each name gets
        // its own playlist, holding both songs.
        newPlaylist(open(), "EVENING");
        newPlaylist(open(), "Evening");
        assertEquals(2, MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(MusicUtils.idForPlaylist(app, "Evening"))).size());
        assertEquals(2, MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(MusicUtils.idForPlaylist(app, "EVENING"))).size());
    }

    // The new-playlist row, named and saved.
    private void newPlaylist(AddOptionActivity sheet, String name) {
        tap(sheet, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_playlist)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
