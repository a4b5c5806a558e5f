/*
 * Shows two lists, four fixed built-in playlists and the user's playlists in an
 * AddToPlaylistAdapter, plus a button opening CreatePlaylistDialog. The user list is refetched on
 * every onStart and on UPDATE_PLAYLIST or delete, and updatePlaylists hands fetched results to the
 * adapter. Edit-mode commands arrive as broadcasts while the fragment is started, and each is
 * forwarded to the adapter.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.bottom.AddToPlaylistAdapter;
import com.welvirel.tl.ss.main.playlist.PlaylistAdapter;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.createplaylist.CreatePlaylistDialog;
import com.welvirel.tl.ss.music.model.Playlist;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private AddToPlaylistAdapter adapter;
    private BroadcastReceiver editModeReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        // The built-in entries get fixed ids -1 to -4 in display order; their names come from
        // string resources.
        ArrayList<Playlist> builtIn = new ArrayList<>();
        builtIn.add(new Playlist(-1, getString(R.string.recently_added)));
        builtIn.add(new Playlist(-2, getString(R.string.favorites)));
        builtIn.add(new Playlist(-3, getString(R.string.top_tracks)));
        builtIn.add(new Playlist(-4, getString(R.string.recently_played)));
        RecyclerView builtInList = rootView.findViewById(R.id.playlist_builtin);
        builtInList.setLayoutManager(new LinearLayoutManager(getContext()));
        builtInList.setAdapter(new PlaylistAdapter(this, builtIn));

        adapter = new AddToPlaylistAdapter(this);
        RecyclerView userList = rootView.findViewById(R.id.playlist_user);
        userList.setLayoutManager(new LinearLayoutManager(getContext()));
        userList.setAdapter(adapter);
        rootView.findViewById(R.id.playlist_create).setOnClickListener(v -> new CreatePlaylistDialog().show(getFragmentManager(), "CREATE_PLAYLIST"));
        return rootView;
    }

    /**
     * Starts a new background fetch on each call, so overlapping calls run separate fetches.
     */
    public void refreshPlaylists() {
        new AsyncFetchPlaylist(this).execute();
    }

    public void updatePlaylists(ArrayList<Playlist> playlists) {
        // The adapter is null until onCreateView has run, so earlier results are dropped.
        if (adapter != null) {
            adapter.setPlaylists(playlists);
        }
    }

    /**
     * Needs onCreateView to have run first, since the adapter is used directly.
     */
    public void enterEditMode() {
        adapter.startEditMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshPlaylists();
        // A fresh receiver is made each start and paired with the unregister in onStop, so each
        // start/stop pair registers exactly once.
        editModeReceiver = new EditModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_RENAME");
        filter.addAction("UPDATE_PLAYLIST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 it is registered as not exported, so only this app's broadcasts drive
            // edit mode.
            getContext().registerReceiver(editModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(editModeReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(editModeReceiver);
    }

    class EditModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_STOP_EDITMODE".equals(action)) {
                adapter.resetSelection();
            } else if ("ACTION_CHECK_ALL".equals(action)) {
                // Select-all is ignored outside edit mode. The extra, named like the action,
                // chooses select or clear and defaults to false.
                if (adapter.editMode) adapter.setAllSelected(intent.getBooleanExtra("ACTION_CHECK_ALL", false));
            } else if ("EDIT_MODE_PLAY".equals(action)) {
                adapter.playSelectedSongs();
            } else if ("EDIT_MODE_ADD".equals(action)) {
                adapter.openAddOptions();
            } else if ("EDIT_MODE_SHARE".equals(action)) {
                adapter.shareSelectedSongs();
            } else if ("EDIT_MODE_DELETE".equals(action)) {
                // After deleting, the list is refetched and ACTION_STOP_EDITMODE is broadcast.
                // This same receiver also gets it and resets the selection, as do any other
                // receivers for that action.
                adapter.deleteSelectedPlaylists();
                refreshPlaylists();
                context.sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
            } else if ("EDIT_MODE_RENAME".equals(action)) {
                // Rename leaves edit mode the same way but does not refetch here.
                adapter.renameSelectedPlaylist();
                context.sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
            } else if ("UPDATE_PLAYLIST".equals(action)) {
                refreshPlaylists();
            }
        }
    }
}
