/*
 * Lists audio files of the music, ringtone, alarm and notification kinds and queries them again
 * through RingdroidPermissions.querySongs, with the SearchView's current text, on every text
 * change. The list loads at start only if read permission is already held; otherwise the
 * permission-result callback loads it. songs is the one list that loadSongs and the adapter share:
 * loadSongs replaces its contents and then notifies the adapter. A return from RecordActivity with
 * RESULT_OK reloads the list.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidPermissions;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;

import java.util.ArrayList;

/**
 * The song cutter's entry: the audio files (music, ringtones, alarms, notifications), searchable,
 * and a Record action that opens RecordActivity.
 */
public class RingdroidSelectActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * ORs four flag columns; querySongs wraps it in parentheses before it adds the search
     * condition.
     */
    private static final String AUDIO_FILES = MediaStore.Audio.Media.IS_MUSIC + "=1 OR "
            + MediaStore.Audio.Media.IS_RINGTONE + "=1 OR " + MediaStore.Audio.Media.IS_ALARM + "=1 OR "
            + MediaStore.Audio.Media.IS_NOTIFICATION + "=1";

    private final ArrayList<Song> songs = new ArrayList<>();
    private final AudioAdapter adapter = new AudioAdapter();
    private SearchView searchView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_select);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Song cutter");
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        RecyclerView recyclerView = findViewById(R.id.ringdroid_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        ((FastScroller) findViewById(R.id.fast_scroller)).setRecyclerView(recyclerView);
        emptyView = findViewById(R.id.ringdroid_empty);
        searchView = findViewById(R.id.ringdroid_search);
        searchView.setOnQueryTextListener(this);
        findViewById(R.id.ringdroid_record).setOnClickListener(
                view -> startActivityForResult(new Intent(this, RecordActivity.class), 1));
        // Asks for the permission if it is missing; in that case the list stays empty until
        // onRequestPermissionsResult.
        if (RingdroidPermissions.hasPermissions(this, true)) {
            loadSongs();
        }
    }

    private void loadSongs() {
        songs.clear();
        // Clears and refills the same list object the adapter reads and then notifies it, so bound
        // positions match the new size; the empty view shows when nothing matched.
        songs.addAll(RingdroidPermissions.querySongs(AUDIO_FILES, searchView.getQuery().toString()));
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks without asking again, so a denial does not set off another prompt.
        if (RingdroidPermissions.hasPermissions(this, false)) {
            loadSongs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RecordActivity is started with request code 1, but any RESULT_OK reloads the list
        // without checking the code.
        if (resultCode == RESULT_OK) {
            loadSongs();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happened in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        loadSongs();
        return true;
    }

    private class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.Holder> implements LabelProvider {

        class Holder extends RecyclerView.ViewHolder {
            final TextView title, artist, duration;

            Holder(View view) {
                super(view);
                title = view.findViewById(R.id.listViewTitleText);
                artist = view.findViewById(R.id.listViewSubText);
                duration = view.findViewById(R.id.listViewRightSubText);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_item_song_page_sv, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Song song = songs.get(position);
            holder.title.setText(song.title);
            holder.artist.setText(song.artist);
            // The duration is narrowed to int for formatting.
            holder.duration.setText(MusicUtils.formatDuration((int) song.duration));
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public String getLabel(int index) {
            String title = songs.get(index).title;
            // The fast scroller's label is the title's first character; a null or empty title
            // shows a dash.
            return title == null || title.isEmpty() ? "-" : title.substring(0, 1);
        }
    }
}
