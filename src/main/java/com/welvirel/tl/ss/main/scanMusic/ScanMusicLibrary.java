/*
 * Runs the library scan on a thread-pool task and shows its progress. Genres are scanned first,
 * with no progress reports, and then artists. The artist callbacks arrive on the worker thread and
 * are posted to the UI thread. When the task ends the Done button appears, and pressing it returns
 * to the main activity and closes this one.
 */
package com.welvirel.tl.ss.main.scanMusic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.listener.LibraryProgressListener;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;

/**
 * Rebuilds the genre and artist tables with a progress bar; Done reopens the main screen so its pages reload.
 */
public class ScanMusicLibrary extends AppCompatActivity {
    private ProgressBar progressBar;
    private TextView counts;

    /**
     * The anonymous task keeps a reference to this activity for as long as the scan runs.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_music);
        ((Toolbar) findViewById(R.id.toolbar)).setTitle("Music library");
        progressBar = findViewById(R.id.scan_progress);
        counts = findViewById(R.id.scan_counts);
        View done = findViewById(R.id.scan_done);
        done.setOnClickListener(v -> {
            // With CLEAR_TOP, a running SSmusicActivity lower in the task is brought back and
            // everything above it is closed; finish() also closes this screen when no such
            // instance existed.
            startActivity(new Intent(this, SSmusicActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                MediaStoreQueries.scanGenres(getApplicationContext());
                return MediaStoreQueries.scanArtists(progressListener, getApplicationContext());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Shown whatever scanArtists returned; the result is never read.
                done.setVisibility(View.VISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Activity.setProgress is final, so the scan reports to this listener
    private final LibraryProgressListener progressListener = new LibraryProgressListener() {
        @Override
        public void setMaxProgress(int max) {
            runOnUiThread(() -> progressBar.setMax(max));
        }

        @Override
        public void setProgress(int progress) {
            // scanArtists counts from 0, so the artist just written is number progress + 1
            runOnUiThread(() -> {
                progressBar.setProgress(progress + 1);
                counts.setText((progress + 1) + " / " + progressBar.getMax());
            });
        }
    };
}
