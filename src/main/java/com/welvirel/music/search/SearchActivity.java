/*
 * Runs a search on each change of the SearchView text and shows the matches as one flat list:
 * section header strings, each followed by its items. Each new query disposes the previous
 * subscription, so only the latest query's result reaches the adapter. The search itself runs on
 * an io thread. Artists and genres are read from PlaylistManager's database, while songs and
 * albums come from RingdroidPermissions.searchSongs and MediaStoreQueries.searchAlbums. Sections
 * with no matches are left out.
 */
package com.welvirel.music.search;

import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidPermissions;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A search box over songs, albums, artists and genres, shown in sections.
 */
public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private SearchAdapter adapter;
    /**
     * The pending search, disposed when the query changes or the activity is destroyed.
     */
    private Disposable search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        findViewById(R.id.search_back).setOnClickListener(v -> onBackPressed());
        adapter = new SearchAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, Common.getGridColumnCount());
        // albums and genres are grid cards, every other row takes the full width
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Relies on SearchAdapter's view-type numbers: types 1 and 4 take one column, and
                // every other type, headers included, spans the whole row.
                int type = adapter.getItemViewType(position);
                return type == 1 || type == 4 ? 1 : layoutManager.getSpanCount();
            }
        });
        RecyclerView results = findViewById(R.id.search_results);
        results.setLayoutManager(layoutManager);
        results.setAdapter(adapter);
        ((SearchView) findViewById(R.id.search_view)).setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Disposing first stops a slower earlier query from overwriting this one's results.
        if (search != null)
            search.dispose();
        // A blank or all-space query clears the list at once without a background search.
        if (query.trim().isEmpty()) {
            adapter.setItems(new ArrayList<>());
        } else {
            search = Observable.fromCallable(() -> search(query))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(adapter::setItems);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's own handling, since results already
        // follow each change.
        return false;
    }

    private List<Object> search(String query) {
        // The query is bound as a parameter wrapped in %, so it matches anywhere in the name. A %
        // or _ typed by the user still acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII
        // case.
        String[] args = {"%" + query + "%"};
        ArrayList<Artist> artists = new ArrayList<>();
        Cursor cursor = PlaylistManager.getInstance(this).getDatabase().rawQuery("SELECT * FROM ArtistTable WHERE artistName LIKE ?", args);
        while (cursor.moveToNext()) {
            artists.add(new Artist(cursor.getLong(cursor.getColumnIndex("artistId")), cursor.getString(cursor.getColumnIndex("artistName")),
                    cursor.getString(cursor.getColumnIndex("artistAlbumArt")), cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                    cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))));
        }
        // Each cursor is closed before the variable is reused for the next query.
        cursor.close();
        ArrayList<Genre> genres = new ArrayList<>();
        cursor = PlaylistManager.getInstance(this).getDatabase().rawQuery("SELECT * FROM GenresTable WHERE genreName LIKE ?", args);
        while (cursor.moveToNext()) {
            genres.add(new Genre(cursor.getLong(cursor.getColumnIndex("genreId")), cursor.getString(cursor.getColumnIndex("genreName")),
                    cursor.getString(cursor.getColumnIndex("genreAlbumArt")), cursor.getInt(cursor.getColumnIndex("noOfAlbumsInGenre")),
                    cursor.getInt(cursor.getColumnIndex("NO_OF_SONG_IN_GENRE"))));
        }
        cursor.close();
        // Section order is fixed: tracks, albums, artists, genres.
        List<Object> items = new ArrayList<>();
        addSection(items, R.string.title_track, RingdroidPermissions.searchSongs(query));
        addSection(items, R.string.title_alb, MediaStoreQueries.searchAlbums(this, query));
        addSection(items, R.string.title_artist, artists);
        addSection(items, R.string.title_genres, genres);
        return items;
    }

    private void addSection(List<Object> items, int header, List<?> found) {
        // A header is added only with at least one match, so an empty section leaves no header
        // behind.
        if (!found.isEmpty()) {
            items.add(getString(header));
            items.addAll(found);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a search still running from delivering results after the activity is gone.
        if (search != null)
            search.dispose();
    }
}
