/*
 * Deletes a list of songs in the background and then calls the listener on the main thread. For
 * each song it first removes the audio file, then the song's media store row, then its rows in the
 * favourites, top tracks, recently played and queue tables. A song whose file cannot be removed is
 * skipped completely, so its rows stay and it still shows in the library. Removing a file first
 * tries a plain delete, then tries each document tree whose access the app has persisted.
 */
package com.welvirel.tl.ss.music.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.callbacks.DeleteCallback;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the songs' files, their media store rows and their entries in the app's lists, then
 * tells the listener.
 */
public class DeleteTracksTask extends AsyncTask<ArrayList<Song>, Void, Void> {

    private Context context;
    private DeleteCallback listener;

    public DeleteTracksTask(Context context) {
        // Only the application context is kept, so the task holds no activity while it runs in the
        // background.
        this.context = context.getApplicationContext();
    }

    public void setListener(DeleteCallback listener) {
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(ArrayList<Song>... lists) {
        ContentResolver resolver = context.getContentResolver();
        SQLiteDatabase db = PlaylistManager.getInstance(context).getWritableDatabase();
        // Only the first list passed to execute is read. Each song's id string is then the
        // argument for every delete that follows.
        for (Song song : lists[0]) {
            if (!deleteFile(resolver, song.path)) {
                continue;
            }
            String[] args = {String.valueOf(song.id)};
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", args);
            db.delete("FavoritesTable", "songId=?", args);
            db.delete("TopTracksTable", "songId=?", args);
            db.delete("RecentlyPlayedTable", "songId=?", args);
            db.delete("QueueTable", "songId=?", args);
        }
        return null;
    }

    // A file the app cannot delete directly is deleted through the storage tree the user granted.
    private boolean deleteFile(ContentResolver resolver, String path) {
        File file = new File(path);
        // A file that is already gone counts as deleted, so its media store and table rows are
        // still cleaned up.
        if (file.delete() || !file.exists()) {
            return true;
        }
        List<UriPermission> trees = resolver.getPersistedUriPermissions();
        for (UriPermission permission : trees) {
            Uri tree = permission.getUri();
            // The tree's document id begins with the volume name, which ends at the colon. A tree
            // id "1A2B-3C4D:" gives the volume "1A2B-3C4D".
            String volume = DocumentsContract.getTreeDocumentId(tree).split(":")[0];
            int start = path.indexOf("/" + volume + "/");
            if (start < 0) {
                continue;
            }
            // The part of the path after "/volume/" becomes the document id inside that tree. For
            // example, ".../1A2B-3C4D/Music/River Song.wav" gives "1A2B-3C4D:Music/River
            // Song.wav".
            String documentId = volume + ":" + path.substring(start + volume.length() + 2);
            // If one tree throws, the error is logged and the next tree is tried. The method
            // returns false only when no tree matches the path or every matching tree fails.
            try {
                if (DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, documentId))) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener is optional. Without one the songs are still deleted, but nothing is told
        // when the work is done.
        if (listener != null) {
            listener.onDeleteComplete();
        }
    }
}
