/*
 * Shows artists from the app's ArtistTable as a single-column list with a fast scroller, and
 * starts loading as soon as the view is built. ArtistLoadTask reads the table on a background
 * thread and publishes the growing result list once per row. Each progress update, on the main
 * thread, copies one new artist into the shared artists list and hands that list to the adapter,
 * so the list fills in while rows are still being read.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.adapter.GridAdapter;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.query.Preferences;

import java.util.ArrayList;

public class ArtistTab extends RelativeLayout{
    Context context;
    /**
     * Written only on the main thread, by onProgressUpdate, one artist per update. The task's
     * constructor empties it.
     */
    private ArrayList<Artist> artists;
    private GridAdapter artistAdapter;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    View rootView;

    public ArtistTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViews();
    }

    private void setupViews() {
        rootView = inflate(context, R.layout.fragment_album_layout_sv, this);
        Common app = (Common) context.getApplicationContext();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        artists = new ArrayList<>();
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        artistAdapter = new GridAdapter(context);
        recyclerView.setAdapter(artistAdapter);
        loadArtists();
    }


    /**
     * Each call builds a new task, and that task's constructor clears artists, so the list starts
     * again from empty before any rows arrive.
     */
    public void loadArtists() {
        new ArtistLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class ArtistLoadTask extends AsyncTask<Void, ArrayList<Artist>, Void> {
        ArtistLoadTask() {
            artists.clear();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Log.d("taskissue","event doInBackground");
                queryArtists();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public ArrayList<Artist> queryArtists() {
            ArrayList<Artist> artistArrayList = new ArrayList<>();
            long artistId;
            String artistName;
            String albumArt;
            int tracksNumber;
            int albumNumber;

            // The sort-type default begins with a space, so no separator is added. With both
            // defaults the clause reads ORDER BY artistName ASC.
            String query = "SELECT * FROM ArtistTable ORDER BY "
                    + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName")
                    + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");
            PlaylistManager manager = PlaylistManager.getInstance(context);
            Cursor c = manager.getDatabase().rawQuery(query, null);

            // On an empty table moveToFirst fails, so nothing is published and the list stays
            // empty.
            if (c != null && c.moveToFirst()) {
                do {
                    artistId = c.getLong(c.getColumnIndex("artistId"));
                    artistName = c.getString(c.getColumnIndex("artistName"));
                    albumArt = c.getString(c.getColumnIndex("artistAlbumArt"));
                    tracksNumber = c.getInt(c.getColumnIndex("noOfTracksByArtist"));
                    albumNumber = c.getInt(c.getColumnIndex("noOfAlbumsByArtist"));
                    Artist artist = new Artist(artistId, artistName, albumArt, tracksNumber, albumNumber);
                    // This lock matches the one in onProgressUpdate, which reads this same list on
                    // the main thread while this loop keeps adding to it.
                    synchronized (artistArrayList) {
                        artistArrayList.add(artist);
                    }
                    // The whole list is passed each time, not just the new artist, and there is
                    // exactly one publish per row.
                    publishProgress(artistArrayList);
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
            return artistArrayList;
        }

        @Override
        protected final void onProgressUpdate(ArrayList<Artist>... values) {
            super.onProgressUpdate(values);
            try {
                synchronized (values[0]) {
                    // Updates arrive in publish order, one per row, so the next unseen artist is
                    // always at index artists.size(). After three updates, for example, index 3
                    // gives the fourth row. Reading by index rather than taking the last element
                    // stays correct even when the loop has already added more rows.
                    artists.add(values[0].get(artists.size()));
                }
                artistAdapter.setItems(artists);
            } catch (Exception e) {
                // Any exception is only logged, and the adapter keeps the items it already had.
                Log.d("onProgressUpdate","  update fail  ");
            }
        }
    }
}
