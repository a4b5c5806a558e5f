/*
 * Reads every playlist from MediaStore's external playlist table on a background thread and hands
 * the list to PlayListTab and, when built from a PlaylistFragment, to that fragment. Each row
 * becomes a Playlist from its id and name, in the provider's default sort order.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.edge.service.tabs.PlayListTab;
import com.welvirel.tl.ss.music.model.Playlist;

import java.util.ArrayList;

public class AsyncFetchPlaylist extends AsyncTask<Void, Void, ArrayList<Playlist>> {
    private Context context;
    private PlaylistFragment fragment = null;
    private ArrayList<Playlist> playlists;
    private Cursor cursor;

    public AsyncFetchPlaylist(Context context) {
        this.context = context;
        this.playlists = new ArrayList<>();
    }

    public AsyncFetchPlaylist(PlaylistFragment fragment) {
        this.context = fragment.getContext();
        this.fragment = fragment;
        this.playlists = new ArrayList<>();
    }

    @Override
    protected ArrayList<Playlist> doInBackground(Void... params) {
        try {

            String[] projection = {
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists.DATA };
            cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
            // moveToFirst is false for an empty result, giving an empty list; a failure mid-query
            // is printed and the rows already read are still returned.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Index 1 is an id column and index 2 the name, following the projection
                    // order.
                    Playlist playlist = new Playlist(cursor.getLong(1), cursor.getString(2));
                    playlists.add(playlist);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlists;
    }

    @Override
    protected void onPostExecute(ArrayList<Playlist> playlists) {
        super.onPostExecute(playlists);
        if (fragment != null) {
            fragment.updatePlaylists(playlists);
        }
        // PlayListTab is updated every time, even with an empty list.
        PlayListTab.updatePlaylists(playlists);
    }

}
