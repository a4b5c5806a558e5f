/*
 * Builds a pager with one fragment per queued song, taken from the running service or the saved
 * queue. It keeps that pager, the seek bar, the time labels, the play/pause and repeat icons and a
 * blurred album-art background in step with the service. State flows in through the update
 * broadcasts and a one-second poll, both live only between onStart and onStop, and flows out
 * through the control buttons, the seek bar and page swipes. The seek bar works in whole seconds
 * while the player and preferences use milliseconds.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.music.edge.model.BitmapBlur;
import com.welvirel.music.edge.model.ControlButtons;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.createplaylist.QueueBottomSheet;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;

import java.util.ArrayList;

/**
 * Now Playing: one NowPlayingFragment page per queued song, following the service, with the
 * transport controls, the seek bar and the queue sheet.
 */
public class NowPlayingActivity extends AppCompatActivity {
    public ArrayList<Song> songList = new ArrayList<>();
    private Common app;
    private NotScrollViewPager pager;
    private ImageView bgMain, playPauseButton, shuffleButton, repeatButton;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText;
    private Bitmap bgBitmap;
    /**
     * Id of the song whose background was last requested; starting at -1 lets the first song load.
     */
    private long bgSongId = -1;
    /**
     * Bound to the creating thread's looper, the main thread here, so the poll can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself every second even when nothing plays; only onStop's removeCallbacks ends the
     * loop. At 75,400 ms the bar goes to 75 and the label shows 75,000 ms formatted.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (app.isPlaybackStarted()) {
                int currentSec = app.getService().getMediaPlayer().getCurrentPosition() / 1000;
                seekBar.setProgress(currentSec);
                currentTimeText.setText(MusicUtils.formatDuration(currentSec * 1000));
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * A favourite change rebuilds the pages so they redraw; every action then rereads the service
     * state.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("UPDATE_FAVORITE_UI".equals(intent.getAction())) {
                pager.getAdapter().notifyDataSetChanged();
            }
            updateUi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        app = (Common) getApplicationContext();
        bgMain = findViewById(R.id.bg_main);
        pager = findViewById(R.id.now_pager);
        seekBar = findViewById(R.id.now_seekbar);
        currentTimeText = findViewById(R.id.now_current_time);
        totalTimeText = findViewById(R.id.now_total_time);
        playPauseButton = findViewById(R.id.now_play_pause);
        shuffleButton = findViewById(R.id.now_shuffle);
        repeatButton = findViewById(R.id.now_repeat);

        ControlButtons.bindControlTouch(playPauseButton, app, "playpause");
        ControlButtons.bindControlTouch(findViewById(R.id.now_previous), app, "previous");
        ControlButtons.bindControlTouch(findViewById(R.id.now_next), app, "next");
        ControlButtons.bindControlTouch(shuffleButton, app, "shuff");
        ControlButtons.bindControlTouch(repeatButton, app, "repeat");
        // A stored shuffle mode of 0 shows the off icon, anything else the on icon.
        shuffleButton.setImageResource(Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0 ? R.drawable.shuff_off : R.drawable.shuff_on);
        updateRepeatState();
        findViewById(R.id.now_back).setOnClickListener(v -> finish());
        // The sheet gets whatever blurred bitmap is loaded at tap time, possibly null.
        findViewById(R.id.now_queue).setOnClickListener(v -> new QueueBottomSheet(bgBitmap).show(getSupportFragmentManager(), "queue"));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds, so 75 becomes 75,000 ms. With no playback yet, the
                // position is kept in the saved-seek preference instead of moving a player.
                int position = seekBar.getProgress() * 1000;
                if (app.isPlaybackStarted()) {
                    app.getService().getMediaPlayer().seekTo(position);
                } else {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, position);
                }
                currentTimeText.setText(MusicUtils.formatDuration(position));
            }
        });

        // the service's queue while it runs, otherwise the saved one
        songList = app.isServiceRunning() ? new ArrayList<>(app.getService().getQueue()) : app.getDatabaseHelper().getQueue();
        // Pages receive only their index. Because getItemPosition returns POSITION_NONE, every
        // notifyDataSetChanged recreates all pages, so a changed queue never leaves pages bound to
        // old indexes.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                NowPlayingFragment fragment = new NowPlayingFragment();
                Bundle args = new Bundle();
                args.putInt("POSITION", position);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return songList.size();
            }

            @Override
            public int getItemPosition(Object object) {
                return PagerAdapter.POSITION_NONE;
            }
        });
        // Jumps without animation before the page listener exists, so opening the screen selects
        // the current song without restarting it.
        pager.setCurrentItem(app.isServiceRunning() ? app.getService().getCurrentSongIndex()
                : Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0), false);
        // a swipe plays the song of the new page
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With no service, the controller starts playback from the local list. With one,
                // only a page other than the current song triggers a jump, which keeps updateUi's
                // own setCurrentItem from replaying the song.
                if (!app.isServiceRunning()) {
                    app.getPlaybackController().playSongAt(songList, position);
                } else if (position != app.getService().getCurrentSongIndex()) {
                    app.getService().playSongAtPosition(position);
                }
            }
        });
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MusicService.UPDATE_NOW_PLAYING_UI);
        filter.addAction("UPDATE_FAVORITE_UI");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter);
        }
        // Polling and an immediate refresh cover any changes broadcast while the activity was
        // stopped.
        handler.post(progressUpdater);
        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(updateReceiver);
        // Without this the runnable would keep reposting after the screen is hidden.
        handler.removeCallbacks(progressUpdater);
    }

    public void updateRepeatState() {
        ControlButtons.updateRepeatIcon(repeatButton);
    }

    // Reads the state back from the service: the list (pages rebuilt when it changed), the current song, play/pause and the times.
    private void updateUi() {
        // With no service, the pager keeps the saved queue and nothing else is refreshed.
        if (!app.isServiceRunning()) {
            return;
        }
        MusicService service = app.getService();
        // List equality compares element by element. Song does not override equals, so elements
        // match only when they are the same objects, and any other difference rebuilds the pages.
        if (!songList.equals(service.getQueue())) {
            songList = new ArrayList<>(service.getQueue());
            pager.getAdapter().notifyDataSetChanged();
        }
        pager.setCurrentItem(service.getCurrentSongIndex());
        playPauseButton.setImageResource(service.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
        updateRepeatState();
        // The total length is stored in milliseconds; 215,000 gives a bar maximum of 215 seconds.
        int total = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
        seekBar.setMax(total / 1000);
        totalTimeText.setText(MusicUtils.formatDuration(total));
        loadBackground(service.getCurrentSong());
    }

    // The playing song's album art, blurred, behind the screen and the queue sheet.
    @SuppressLint("StaticFieldLeak")
    private void loadBackground(final Song song) {
        // A null song or the one already requested changes nothing.
        if (song == null || song.id == bgSongId) {
            return;
        }
        // Setting the id before the task starts stops repeated updates for the same song from
        // launching duplicate loads.
        bgSongId = song.id;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getContentResolver(), MusicUtils.getAlbumArtUri(song.albumId)), 0.04f, 3);
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                bgBitmap = bitmap;
                bgMain.setImageBitmap(bitmap);
            }
        }.execute();
    }
}
