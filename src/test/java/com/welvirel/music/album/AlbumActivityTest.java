/*
 * Checks the path from an artist's page into one of that artist's albums. The test opens
 * ActivityCommon for the artist of the fourth queried song and taps the first album on the second
 * page of the artist pager. It then builds AlbumActivity from the intent that tap started. Finally
 * it checks the album title, checks that the list holds only that album's songs, and checks that
 * tapping a song row makes the running service play it.
 */
package com.welvirel.music.album;

import static com.welvirel.tl.ss.main.ActivityCommonTest.runService;
import static com.welvirel.tl.ss.main.ActivityCommonTest.settle;
import static com.welvirel.tl.ss.main.ActivityCommonTest.start;
import static com.welvirel.tl.ss.main.ActivityCommonTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Test
    public void anAlbumOpenedFromItsArtistPlaysTheTappedSong() {
        Common app = start();
        ArrayList<Song> songs = MediaStoreQueries.querySongs("SONGS", "");
        Intent artist = new Intent(app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "Ben Carver")
                .putExtra("CALL_FROM_CLASS", "FROM_ARTIST").putExtra("ADAPTER_VALUE", String.valueOf(songs.get(3).artistId));
        ActivityCommon artistPage = Robolectric.buildActivity(ActivityCommon.class, artist).setup().get();
        settle();
        // The pager child at index 1 is the albums page. Child 0 of its recycler is the first
        // album tile.
        ViewGroup albumsPage = (ViewGroup) ((ViewGroup) artistPage.findViewById(R.id.artist_vp)).getChildAt(1);
        ((RecyclerView) albumsPage.findViewById(R.id.recyclerViewArtist)).getChildAt(0).performClick();
        // Robolectric only records the intent the tap started, so the album screen is built from
        // that intent here.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Stone Road", ((TextView) album.findViewById(R.id.album_name)).getText().toString());
        RecyclerView list = album.findViewById(R.id.album_songs);
        assertTrue(texts(list).contains("River Song"));
        assertFalse(texts(list).contains("Night Drive"));

        // Row index 2 is a view position in the album list, and the assertion ties it to "River
        // Song". The service is run before its current song is read.
        list.getChildAt(2).performClick();
        assertEquals("River Song", runService(app).getCurrentSong().title);
    }
}
