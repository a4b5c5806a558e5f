/*
 * Lists the device's music tracks from the MediaStore in a vertical list with a fast scroller, and
 * loads them as soon as the view is built. SongLoadTask queries the content resolver on a
 * background thread and publishes the growing list once per row. Each main-thread progress update
 * appends one Song to the shared songs list and passes that list to the adapter. Calling loadSongs
 * again clears songs and repeats the whole load.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songlist.SimpleSongAdapter;

import java.util.ArrayList;

public class SongTab extends RelativeLayout{
    Context context;
    /**
     * Written only on the main thread, by onProgressUpdate. Each new SongLoadTask clears it first.
     */
    private ArrayList<Song> songs;
    private SimpleSongAdapter songAdapter;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    View rootView ;

    public SongTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViews();
    }

    private void setupViews() {
         rootView = inflate(context, R.layout.fragment_album_layout_sv, this);
        Common app = (Common) context.getApplicationContext();
        songs = new ArrayList<>();
        songs = new ArrayList<>();
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller.setRecyclerView(recyclerView);
        songAdapter = new SimpleSongAdapter(context, true);
        recyclerView.setAdapter(songAdapter);
        loadSongs();
    }

    /**
     * Each call builds a new task, and its constructor empties songs before anything runs in the
     * background.
     */
    public void loadSongs() {
        new SongLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, Void> {
        SongLoadTask() {
            songs.clear();
        }

        private ArrayList<Song> querySongs(){
            Common app = Common.getInstance();
            // These are the only columns read in the loop below, one per Song constructor
            // argument.
            String[] projection = new String[]{
                    BaseColumns._ID,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.TRACK,
                    MediaStore.Audio.AudioColumns.ARTIST_ID
            };

            final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The sort-type default begins with a space. With both defaults the order is the
            // MediaStore title key followed by " ASC".
            final String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER,
                    MediaStore.Audio.Media.TITLE_KEY) + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
            Song song;
            long songId;
            String title;
            String album;
            long albumId;
            String artist;
            long artistId;
            String data;
            int trackNumber;
            long duration;
            ArrayList<Song> songArrayList = new ArrayList<>();
            // Keeps only rows flagged as music that have a non-empty title.
            final Cursor c = app.getContentResolver().query(uri, projection, MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''", null, sortOrder);
            // The ID column index is looked up once, outside the loop. The other columns are
            // looked up again on every row.
            int idIndex = c.getColumnIndex(BaseColumns._ID);
            // When no track matches, moveToFirst fails and nothing is published.
            if (c != null && c.moveToFirst()) {
                do {
                    songId = c.getLong(idIndex);
                    title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    artistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    data = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    trackNumber = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.TRACK));
                    duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    song = new Song(songId, title, album, albumId, artist, artistId, data, trackNumber, duration);
                    // This is the same lock that onProgressUpdate takes while reading this list on
                    // the main thread.
                    synchronized (songArrayList) {
                        songArrayList.add(song);
                    }
                    // One publish per row, always with the whole list. The receiver picks out the
                    // new element by position.
                    publishProgress(songArrayList);
                } while (c.moveToNext());

            }
            if (c != null) {
                c.close();
            }

            return songArrayList;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue","event doInBackground");
                querySongs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final void onProgressUpdate(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                synchronized (values[0]) {
                    // Because there is exactly one update per row, delivered in order, the next
                    // unseen song sits at index songs.size(). With five songs shown, for example,
                    // index 5 gives the sixth row, even if the loop has already added more.
                    songs.add(values[0].get(songs.size()));
                }
                songAdapter.replaceSongs(songs);
            } catch (Exception e) {
                // Failures are only logged, and the adapter keeps its earlier contents.
                Log.d("onProgressUpdate","  update fail  ");
            }
        }
    }
}
