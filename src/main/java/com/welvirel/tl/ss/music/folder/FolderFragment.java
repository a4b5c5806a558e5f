/*
 * Shows a list of saved folder paths. The count and each path are read from Preferences and handed
 * to FolderAdapter, once when the view is built and again whenever an ACTION_UPDATE_SONG_PATH
 * broadcast arrives while the fragment is started. The adapter exists from onCreateView on, and
 * the receiver is registered only between onStart and onStop, so a reload never runs before the
 * adapter does.
 */
package com.welvirel.tl.ss.music.folder;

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

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.Preferences;

import java.util.ArrayList;

public class FolderFragment extends Fragment {

    private FolderAdapter adapter;
    private BroadcastReceiver pathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFolders();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_folder, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FolderAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        loadFolders();
        return recyclerView;
    }

    /**
     * Entry i is stored under the count key's string with i appended. With a count of 2 it reads
     * indexes 0 and 1, and a missing entry becomes an empty string. A count of 0 hands the adapter
     * an empty list.
     */
    private void loadFolders() {
        ArrayList<String> folders = new ArrayList<>();
        int count = Preferences.getInstance().getInt(Preferences.PrefKey.NUM_SONG_PATH, 0);
        for (int i = 0; i < count; i++) {
            folders.add(Preferences.getInstance().getString(Preferences.PrefKey.NUM_SONG_PATH + i, ""));
        }
        adapter.setFolders(folders);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("ACTION_UPDATE_SONG_PATH");
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(pathReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(pathReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(pathReceiver);
    }
}
