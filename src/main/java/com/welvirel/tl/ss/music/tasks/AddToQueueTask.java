/*
 * Adds one song to the playback queue once the task reaches the main thread, then shows a short
 * toast. The background step does no work. onPostExecute takes the controller from the shared
 * Common instance and calls enqueueSong when addToEnd is true, or playSongNext otherwise.
 */
package com.welvirel.tl.ss.music.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Song;

/**
 * Puts one song in the queue: at the end, or right after the current song.
 */
public class AddToQueueTask extends AsyncTask<Void, Void, Void> {

    private String title;
    private boolean addToEnd;
    private Song song;

    public AddToQueueTask(String title, boolean addToEnd, Song song) {
        this.title = title;
        this.addToEnd = addToEnd;
        this.song = song;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    // The controller reaches the service, so it is called on the main thread.
    @Override
    protected void onPostExecute(Void result) {
        Common app = Common.getInstance();
        if (addToEnd) {
            app.getPlaybackController().enqueueSong(song);
        } else {
            app.getPlaybackController().playSongNext(song);
        }
        // The toast text is the given title, a dash and the current_queue string, for example
        // "River Song - " followed by that string.
        Toast.makeText(Common.getContext(), title + " - " + Common.getContext().getString(R.string.current_queue), Toast.LENGTH_SHORT).show();
    }
}
