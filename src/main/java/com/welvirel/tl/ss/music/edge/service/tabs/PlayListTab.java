/*
 * Shows the user's playlists in a vertical list with a fast scroller, and starts an
 * AsyncFetchPlaylist when the view is built. New lists reach the adapter through the static
 * updatePlaylists method, which swaps the data and redraws.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.playList.AsyncFetchPlaylist;
import com.welvirel.tl.ss.music.playList.PlaylistAdapterSv;

import java.util.ArrayList;

public class PlayListTab extends RelativeLayout {
    Context context;
    /**
     * Static, so it always points to the adapter of the most recently built tab, and
     * updatePlaylists can reach it without a tab instance.
     */
    private static PlaylistAdapterSv playlistAdapter;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    View rootView;

    public PlayListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViews();
    }

    private void setupViews() {
        rootView = inflate(context, R.layout.fragment_album_layout_sv, this);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller = rootView.findViewById(R.id.fast_scroller);
            fastScroller.setRecyclerView(recyclerView);
        playlistAdapter = new PlaylistAdapterSv(context);
        recyclerView.setAdapter(playlistAdapter);
        new AsyncFetchPlaylist(context).execute();
    }

    /**
     * Callers need no reference to the tab. If no tab has been built yet, the adapter is null, and
     * the resulting exception is caught and printed.
     */
    public static void updatePlaylists(ArrayList<Playlist> playlists) {
        try {
            playlistAdapter.setPlaylists(playlists);
            playlistAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
