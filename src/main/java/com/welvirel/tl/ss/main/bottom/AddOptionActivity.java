/*
 * Shows the add-to choices for the songs passed in BOTTOM_ADD_DATA. The adapter starts with the
 * songs, and the playlist rows are handed to it once AsyncFetchPlaylist finishes. A tap on the
 * root view closes the sheet.
 */
package com.welvirel.tl.ss.main.bottom;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.playList.AsyncFetchPlaylist;

import java.util.ArrayList;

/**
 * The "Add to" sheet: new playlist, current queue, favourites, or one of the playlists.
 */
public class AddOptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_option);
        // The extra must be present; without it data is null and getSongs throws.
        AddOptionData data = (AddOptionData) getIntent().getSerializableExtra("BOTTOM_ADD_DATA");
        AddToPlaylistAdapter adapter = new AddToPlaylistAdapter(this, data.getSongs());
        RecyclerView list = findViewById(R.id.add_option_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.add_option_root).setOnClickListener(v -> finish());
        // Until this fetch returns, the adapter has no playlists; setPlaylists is called when it
        // completes.
        new AsyncFetchPlaylist(this) {
            @Override
            protected void onPostExecute(ArrayList<Playlist> playlists) {
                adapter.setPlaylists(playlists);
            }
        }.execute();
    }
}
