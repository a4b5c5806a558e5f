/*
 * Checks the search screen. Typing "r" must show results in sections headed TRACKS, ALBUMS and
 * ARTISTS, each with matching rows, and clearing the query must leave the results adapter empty.
 * Artists are scanned first so that the artist section has data to show.
 */
package com.welvirel.music.search;

import static com.welvirel.tl.ss.main.ActivityCommonTest.settle;
import static com.welvirel.tl.ss.main.ActivityCommonTest.start;
import static com.welvirel.tl.ss.main.ActivityCommonTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tall h2000dp screen lets every result row be laid out, because texts reads only the views
 * the list has created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchActivityTest {

    @Test
    public void foundSongsAlbumsAndArtistsAreShownInSections() {
        Common app = start();
        MediaStoreQueries.scanArtists(null, app);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchView box = search.findViewById(R.id.search_view);
        RecyclerView results = search.findViewById(R.id.search_results);

        box.setQuery("r", false);
        settle();
        String shown = texts(results);
        // shown is passed as the failure message, so a failing check prints all the text. Every
        // text ends in "|", so a section header and the rows under it can be matched as one string
        // in order.
        assertTrue(shown, shown.startsWith("TRACKS|Morning Light|Aria Fields|"));
        assertTrue(shown, shown.contains("|ALBUMS|Stone Road|Ben Carver|") && shown.contains("|ARTISTS|Aria Fields|"));

        box.setQuery("", false);
        settle();
        assertEquals(0, results.getAdapter().getItemCount());
    }
}
