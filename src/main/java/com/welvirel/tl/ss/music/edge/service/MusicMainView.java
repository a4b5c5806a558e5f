/*
 * Builds the expanded music panel as a custom layout: it inflates its views, binds song info, the
 * seek bar, the playback controls, three list tabs and two dialogs, and keeps them in step with
 * playback. Playback state comes from the service reached through the Common context while it
 * runs, and otherwise from stored values in Preferences and PrefsHelper, so most updaters check
 * isServiceRunning first. One Handler runs both the once-a-second progress runnable, which reposts
 * itself, and the background cross-fade runnables. collapseToMain stops that progress loop before
 * it animates the panel away and resets the static views held by MainService and ServiceViewPager.
 * Public methods such as updateState, setPlaybackState and updateProgressBar let outside code push
 * new state in.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.welvirel.music.edge.model.ControlButtons;
import com.welvirel.music.edge.model.DampedCosineInterpolator;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.DialogWelvirel.VolumDialog;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizerCustom;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.edge.service.tabs.ArtistTab;
import com.welvirel.tl.ss.music.edge.service.tabs.PlayListTab;
import com.welvirel.tl.ss.music.edge.service.tabs.SongTab;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.playList.AsyncFetchPlaylist;

/**
 * Built from XML through the two-argument constructor, and it needs a Context that is a Common,
 * because initViews casts it.
 */
public class MusicMainView extends RelativeLayout {

    /**
     * The two background images are stacked so a new bitmap can cross-fade: bgSubView is animated
     * in and out over bgMainView.
     */
    private ImageView bgMainView; //bg chinh
    private ImageView bgSubView; //bg phu
    /**
     * Latest background set through setBgPage2; while it is null, the runnables paint the
     * main_color_ss colour instead of an image.
     */
    private Bitmap bgBitmap = null;

    /**
     * Flips on each toggleBackground call; while true, the next toggle runs the fade-in, so the
     * first toggle fades bgSubView in.
     */
    private boolean showingSubBg = true;

    View rootView;
    ConstraintLayout mainViewContainer;
    ConstraintLayout displayLayout;
    ImageView timeSetButton, volumeSetButton;
    VolumDialog volumeDialog;
    SetTimePauseDialog timePauseDialog;
    // common to all
    Common common;

    // TextViews for song info and time
    TextView songTitle;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Shared by progressUpdater and both background runnables, so removeCallbacks must be called
     * on this same instance to cancel them.
     */
    private Handler handler; //update SEEK
    // music visualizer
    MusicVisualizerCustom visualizer;
    View swipeDownLayout;
    // image buttons from the layout
    ImageView favoriteView, albumArtView,
            nextButton, backButton, playPauseButton,
            repeatButton, shuffleButton;

    //--------------------------------------------------------------------------
    //tab list Song - artist - playlist
    SongTab songTab;
    ArtistTab artistTab;
    PlayListTab playListTab;
    TextView songTabText, artistTabText, playlistTabText;
    /**
     * Lets the first non-null background appear on bgSubView at once, with no fade animation; it
     * is cleared after that first fade-in.
     */
    private boolean bgFirstShow = true;

    Context context;

    /**
     * Field initializers such as seekListener and the runnables have run before initViews, so they
     * can be bound there.
     */
    public MusicMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();

    }

    /**
     * Reads live service state; when the service is not running it always shows the play icon and
     * stops the visualizer.
     */
    private void refreshPlayPauseButton() {
        if (common.isServiceRunning() && common.getService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.start();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stop();
        }
    }

    /**
     * One listener handles several views and tells them apart by id on ACTION_UP; ACTION_DOWN
     * scales the view to 1.2 over 70 ms. Returning true consumes every event, so the views get no
     * separate click callbacks. Each call makes its own interpolator.
     */
    private void setupTouchListener(View button) {
        Interpolator interpolator = new DampedCosineInterpolator();
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stays false unless the toggle succeeds and the database then reports the current
                // song as a favorite; the value is sent to the service below.
                boolean loveit = false;
                int action = motionEvent.getAction();
                // Actions other than DOWN and UP, such as MOVE, only fall through to return true.
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP) {
                        // ACTION_UP: spring the view back to normal size over 400 ms, then act
                        // on which view was released.
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(400)
                                .setInterpolator(interpolator);

                        switch (view.getId()) {
                            case R.id.favorite_sv:
                                try {
                                    // Toggles first, then re-reads the database to choose the
                                    // icon. Any exception is printed, the icon is left as it was
                                    // and loveit stays false.
                                    common.getDatabaseHelper().toggleFavorite(common.getService().getCurrentSong());
                                    if (common.getDatabaseHelper().isFavorite(common.getService().getCurrentSong().id)) {

                                        loveit = true;
                                        favoriteView.setImageResource(R.drawable.no_love);
                                    } else
                                        favoriteView.setImageResource(R.drawable.love);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The same intent is both started as a service command and
                                // broadcast, so MainService and any receivers all get the new
                                // favorite flag.
                                Intent it = new Intent(getContext(), MainService.class);
                                it.setAction("UPDATE_FAVORITE_UI");
                                it.putExtra("is_love", loveit);
                                getContext().startService(it);
                                getContext().sendBroadcast(it);

                                break;
                            case R.id.id_artist_sv:
                                // The three tab cases mirror each other: each colours its own
                                // label pink, sets the other two to the main font colour and shows
                                // only its own tab. A new tab would need all three cases changed.
                                artistTabText.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(View.INVISIBLE);
                                artistTab.setVisibility(View.VISIBLE);
                                playListTab.setVisibility(View.INVISIBLE);
                                break;
                            case R.id.id_playlist_sv:
                                playlistTabText.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                artistTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(View.INVISIBLE);
                                artistTab.setVisibility(View.INVISIBLE);
                                playListTab.setVisibility(View.VISIBLE);
                                break;

                            case R.id.id_song_sv:
                                songTabText.setTextColor(getContext().getResources().getColor(R.color.pink));
                                artistTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(View.VISIBLE);
                                artistTab.setVisibility(View.INVISIBLE);
                                playListTab.setVisibility(View.INVISIBLE);
                                break;
                            // Both dialogs start hidden from initViews and are only shown from
                            // here; hideDialogs hides them again.
                            case R.id.id_time_set:

                                timePauseDialog.show();
                                break;
                            case R.id.id_volume_set:
                                volumeDialog.show();
                                break;
                            case R.id.imageView_sv:
                                // The panel collapses first, and the activity starts 650 ms later,
                                // after collapseToMain's 345 ms hide and 600 ms pager reset have
                                // run. FLAG_ACTIVITY_NEW_TASK is set because the view's context is
                                // the Common context, not necessarily an Activity.
                                collapseToMain();
                                Intent i = new Intent(getContext(), SSmusicActivity.class);

                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                new Handler().postDelayed(() -> launchActivity(i), 650);
                                break;

                        }
                    }
                } else {
                    view.animate()
                            .scaleX(1.2f)
                            .scaleY(1.2f)
                            .setDuration(70)
                            .setInterpolator(interpolator);
                }
                return true;

            }

            // Called from the delayed lambda to start the intent built in the imageView_sv case.
            private void launchActivity(Intent i) {
                getContext().startActivity(i);
            }
        });
    }

    // Animates this view out and switches the pager back to its first page.
    void collapseToMain() {
        // Stops the self-reposting progress loop and closes any open dialog before the panel
        // animates away.
        stopProgressUpdates();
        hideDialogs();
        Animation topToBotAnim = AnimationUtils.loadAnimation(getContext(), R.anim.top_to_bot);

        Animation fadeOutServiceAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_service);
        mainViewContainer.startAnimation(fadeOutServiceAnim);
        displayLayout.startAnimation(topToBotAnim);
        // Steps are staggered: the expanded layout and background are hidden at 345 ms, the edge
        // handle becomes visible at 500 ms and fades from 0 to 1 over 500 ms after a 500 ms delay,
        // and the pager returns to page 0 at 600 ms.
        new Handler().postDelayed(() -> ServiceViewPager.viewPager.setCurrentItem(0), 600);
        new Handler().postDelayed(() -> {
            MainService.expandedLayout.setVisibility(View.GONE);
            MainService.expandedBackground.setVisibility(View.GONE);
            MainService.expandedLayout.setAlpha(0f);
        }, 345);
        MainService.edgeHandle.setAlpha(0f);
        MainService.edgeHandle.animate().alpha(1f).setDuration(500).setStartDelay(500);
        new Handler().postDelayed(() -> MainService.edgeHandle.setVisibility(View.VISIBLE), 500);
        // Parks the container one full screen width off the edge named by SET_EDGE_DIRECTION. With
        // a 1080 px wide screen, "right" in any letter case gives x = 1080 and any other value
        // gives x = -1080.
        if (PrefsHelper.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right"))
            ServiceViewPager.containerLayout.setX(MainService.getScreenSize(getContext()).x);
        else
            ServiceViewPager.containerLayout.setX(-MainService.getScreenSize(getContext()).x);
        ServiceViewPager.backgroundView.setAlpha(0f);
    }


    private void initViews() {
        // Inflating with this as the root attaches the layout's children to this view, so every
        // lookup below searches this panel.
        rootView = RelativeLayout.inflate(context, R.layout.service_music_main_view, this);
        mainViewContainer = rootView.findViewById(R.id.main_view_container);
        bgMainView = rootView.findViewById(R.id.bg_main);
        bgSubView = rootView.findViewById(R.id.bg_sub);
        displayLayout = rootView.findViewById(R.id.main_view_display);
        favoriteView = rootView.findViewById(R.id.favorite_sv);
        // A context that is not a Common makes this cast throw, and the panel cannot be
        // constructed.
        common = (Common) context;
        handler = new Handler();

        albumArtView = rootView.findViewById(R.id.imageView_sv);
        songTitle = rootView.findViewById(R.id.text_song_sv);
        songTitle.setSelected(true);
        swipeDownLayout = rootView.findViewById(R.id.swipe_down_layout);
        // The swipe area collapses the panel on a vertical drag and does not use the scaling touch
        // feedback.
        setOnTouchDown(swipeDownLayout);
        progressSeekBar = rootView.findViewById(R.id.nowPlayingSeekBar_sv);

        currentTimeText = rootView.findViewById(R.id.duration_text_sv);
        totalTimeText = rootView.findViewById(R.id.duration_text_sv_sum);
        volumeDialog = rootView.findViewById(R.id.sv_volum_dialog);
        // Both dialogs start hidden and are opened only from the time-set and volume-set buttons.
        volumeDialog.hide();
        timePauseDialog = rootView.findViewById(R.id.sv_timeset_dialog);
        timePauseDialog.hide();
        // These two calls must come after albumArtView, songTitle, favoriteView and both time
        // texts are found, since they write to those views.
        updateSongInfo();
        updateDurationTexts();

        repeatButton = rootView.findViewById(R.id.image_repeat_sv);
        nextButton = rootView.findViewById(R.id.image_next_sv);
        backButton = rootView.findViewById(R.id.image_back_sv);
        playPauseButton = rootView.findViewById(R.id.image_playpause_sv);
        shuffleButton = rootView.findViewById(R.id.image_nextRandom_sv);
        visualizer = rootView.findViewById(R.id.visualizer);

        // Needs playPauseButton, visualizer, repeatButton and shuffleButton already looked up.
        refreshPlayPauseButton();
        updateRepeatIcon();
        updateShuffleIcon();

        songTabText = rootView.findViewById(R.id.id_song_sv);
        artistTabText = rootView.findViewById(R.id.id_artist_sv);
        playlistTabText = rootView.findViewById(R.id.id_playlist_sv);
        timeSetButton = rootView.findViewById(R.id.id_time_set);
        volumeSetButton = rootView.findViewById(R.id.id_volume_set);
        songTab = rootView.findViewById(R.id.song_tab);
        artistTab = rootView.findViewById(R.id.artist_tab);
        playListTab = rootView.findViewById(R.id.playlist_tab);
        // The song tab label starts highlighted; this colour setup matches the id_song_sv case in
        // setupTouchListener.
        songTabText.setTextColor(getContext().getResources().getColor(R.color.pink));
        artistTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
        playlistTabText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));

        progressSeekBar.setOnSeekBarChangeListener(seekListener);

        // Transport buttons are wired by ControlButtons with a string key; the remaining tappable
        // views go through setupTouchListener.
        ControlButtons.bindControlTouch(repeatButton, context, "repeat");
        ControlButtons.bindControlTouch(shuffleButton, context, "shuff");
        ControlButtons.bindControlTouch(nextButton, context, "next");
        ControlButtons.bindControlTouch(backButton, context, "previous");
        ControlButtons.bindControlTouch(playPauseButton, context, "playpause");

        setupTouchListener(albumArtView);
        setupTouchListener(favoriteView);
        setupTouchListener(artistTabText);
        setupTouchListener(playlistTabText);
        setupTouchListener(songTabText);
        setupTouchListener(timeSetButton);
        setupTouchListener(volumeSetButton);
    }


    /**
     * Stored durations are in milliseconds, default 0, and are formatted as they are. Any
     * exception is only printed.
     */
    private void updateDurationTexts() {
        try {
            totalTimeText.setText(MusicUtils.formatDuration(Preferences.getInstance().getInt(Preferences.Key.SONG_TOTAL_SEEK_DURATION, 0)));
            currentTimeText.setText(MusicUtils.formatDuration(Preferences.getInstance().getInt(Preferences.Key.SONG_CURRENT_SEEK_DURATION, 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 means shuffle off; any other stored value shows the on icon.
     */
    private void updateShuffleIcon() {
        int shuffle_on = Preferences.getInstance().getInt(Preferences.Key.SHUFFLE_MODE, 0);
        if (shuffle_on == 0)
            shuffleButton.setImageResource(R.drawable.shuff_off);
        else
            shuffleButton.setImageResource(R.drawable.shuff_on);
    }

    private SeekBar progressSeekBar;

    /**
     * Reads the player position in milliseconds and truncates it to whole seconds, the unit of the
     * seek bar. For example, 83750 ms gives progress 83 and the text is formatted from 83000 ms.
     * It reposts itself every 1000 ms, but an exception skips the repost, so the loop then stops
     * until updateProgressBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            try {
                int currentSec = common.getService().getMediaPlayer().getCurrentPosition() / 1000;
                progressSeekBar.setProgress(currentSec);
                currentTimeText.setText(MusicUtils.formatDuration(currentSec * 1000));
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads the last song's art id, title and favorite flag from PrefsHelper. The flag counts as
     * favorite only when it equals "true" in any letter case.
     */
    private void updateSongInfo() {
        try {
            loadAlbumArt(MusicUtils.getAlbumArtUri(PrefsHelper.getLong(context, "SERVICE_IMAGE_PATH")).toString());
            songTitle.setText(PrefsHelper.getString(context, "SERVICE_SONG_NAME"));
            if (PrefsHelper.getString(context, "SERVICE_ISFAVORITE").equalsIgnoreCase("true"))
                favoriteView.setImageResource(R.drawable.no_love);
            else
                favoriteView.setImageResource(R.drawable.love);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the user or progressUpdater moved it, each progress change resets the maximum to the
     * prepared player's duration in seconds, keeping it in the same unit as the progress.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                if (common.getService().isPrepared()) {
                    seekBar.setMax(common.getService().getMediaPlayer().getDuration() / 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is in seconds and is converted to milliseconds: 90 seeks to 90000 ms. With
            // no service running, the position is stored and shown instead, and updateProgressBar
            // and updateDurationTexts read it back later.
            int position = seekBar.getProgress();
            if (common.isServiceRunning())
                common.getService().getMediaPlayer().seekTo(position * 1000);
            else {
                Preferences.getInstance().putInt(Preferences.Key.SONG_CURRENT_SEEK_DURATION, position * 1000);
                currentTimeText.setText(MusicUtils.formatDuration(position * 1000));
            }
        }
    };

    /**
     * Refreshes both mode icons from the stored repeat and shuffle values.
     */
    public void updateModeIcons() {
        updateRepeatIcon();
        updateShuffleIcon();
    }


    // Swiping vertically on the view collapses it
    private void setOnTouchDown(View v) {
        v.setOnTouchListener(new OnTouchListener() {
            // downY is taken on ACTION_DOWN and compared on ACTION_UP; a move of more than 30 px
            // in either direction collapses the panel. Returning false leaves the events
            // unconsumed.
            private float downY;
            private float upY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP) {
                        upY = motionEvent.getY();
                        if (Math.abs(upY - downY) > 30) {
                            collapseToMain();
                        }
                    }
                } else
                    downY = motionEvent.getY();
                return false;
            }
        });


    }

    /**
     * Uses the same mapping as the rest of the class: true shows no_love and false shows love.
     */
    public void setFavoriteIcon(boolean isLoved) {
        if (isLoved)
            favoriteView.setImageResource(R.drawable.no_love);
        else
            favoriteView.setImageResource(R.drawable.love);
    }

    /**
     * Songs and artists are reloaded through their tabs, while playlists are fetched by an
     * AsyncFetchPlaylist task.
     */
    public void reloadLists() {
        songTab.loadSongs();
        artistTab.loadArtists();
        new AsyncFetchPlaylist(getContext()).execute();
    }

    /**
     * Changes only the play icon, the visualizer and the title; a null songName keeps the current
     * title, and the progress loop is not touched.
     */
    public void setPlaybackState(boolean isPlaying, String songName) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.start();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stop();
        }

        if (songName != null) songTitle.setText(songName);
    }

    /**
     * The only place that cancels a pending progressUpdater apart from the not-playing paths in
     * updateProgressBar.
     */
    public void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * isLoved is unboxed, so callers must pass a non-null value. A null songName keeps the current
     * title, and the repeat and shuffle icons are re-read from Preferences.
     */
    public void updateState(boolean isPlaying, String songName, Boolean isLoved) {
        if (isPlaying) {
            visualizer.start();
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            visualizer.stop();
            playPauseButton.setImageResource(R.drawable.music_play);
        }

        if (songName != null) songTitle.setText(songName);

        if (isLoved)
            favoriteView.setImageResource(R.drawable.no_love);
        else
            favoriteView.setImageResource(R.drawable.love);
        updateRepeatIcon();
        updateShuffleIcon();

    }

    /**
     * On success the bitmap is cut to a circle and the padding is reset to 0, so the 12 dp padding
     * from an earlier failure does not stay. On failure the placeholder drawable is shown with 12
     * dp padding.
     */
    public void loadAlbumArt(String filePath) {
        ImageLoader.getInstance().displayImage(filePath, albumArtView, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                albumArtView.setImageBitmap(ImageUtils.toCircle(loadedImage));
                int pad = 0;
                albumArtView.setPadding(pad, pad, pad, pad);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason e) {
                albumArtView.setImageResource(R.drawable.song_image_item);
                int pad = ImageUtils.dpToPx(getContext(), 12.0F);
                albumArtView.setPadding(pad, pad, pad, pad);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
        });
    }

    /**
     * Same service check as refreshPlayPauseButton, but the play icon is left as it is.
     */
    public void updateVisualizer() {
        if (common.isServiceRunning() && common.getService().isPlaying())
            visualizer.start();
        else
            visualizer.stop();

    }

    /**
     * 0 shows repeat_off, 1 shows repeat, and both 2 and 3 show repeat_once; any other value
     * leaves the icon unchanged.
     */
    public void updateRepeatIcon() {
        if (Preferences.getInstance().getInt(Preferences.Key.REPEAT_MODE, 0) == 0)
            repeatButton.setImageResource(R.drawable.repeat_off);
        else if (Preferences.getInstance().getInt(Preferences.Key.REPEAT_MODE, 0) == 2)
            repeatButton.setImageResource(R.drawable.repeat_once);
        else if (Preferences.getInstance().getInt(Preferences.Key.REPEAT_MODE, 0) == 1)
            repeatButton.setImageResource(R.drawable.repeat);
        else if (Preferences.getInstance().getInt(Preferences.Key.REPEAT_MODE, 0) == 3)
            repeatButton.setImageResource(R.drawable.repeat_once);
    }

    /**
     * Called by collapseToMain so no dialog stays open over a hidden panel.
     */
    public void hideDialogs() {
        timePauseDialog.hide();
        volumeDialog.hide();
    }

    /**
     * A null bitmap is ignored, so the background and showingSubBg both stay as they are.
     */
    public void setBgPage2(Bitmap bgImg) {
        if (bgImg != null) {
            bgBitmap = bgImg;
            toggleBackground();
        }
    }

    /**
     * Removing before posting keeps at most one pending copy of each runnable when toggles arrive
     * in quick succession.
     */
    public void toggleBackground() {

        if (showingSubBg) {
            showingSubBg = false;
            handler.removeCallbacks(fadeInBgRunnable); //xoa lich
            handler.post(fadeInBgRunnable);
        } else {
            showingSubBg = true;
            handler.removeCallbacks(fadeOutBgRunnable);
            handler.post(fadeOutBgRunnable);
        }
    }

    /**
     * With no bitmap it fills bgSubView with the theme colour and fades it in. On the first bitmap
     * it shows it at once with no animation. Later bitmaps replace the image and fade in.
     */
    Runnable fadeInBgRunnable = new Runnable() {
        @Override
        public void run() {
            if (bgBitmap == null) {
                bgFirstShow = false;
                bgSubView.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgSubView.setImageResource(0);

            } else if (bgFirstShow) {
                bgFirstShow = false;
                bgSubView.setImageBitmap(bgBitmap);
                bgSubView.setVisibility(View.VISIBLE);
                return;
            } else {
                bgSubView.clearColorFilter();
                bgSubView.setImageBitmap(bgBitmap);
            }
            bgSubView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
            bgSubView.startAnimation(anim);
        }
    };

    /**
     * The new bitmap, or the theme colour, goes onto bgMainView, and then bgSubView is faded out
     * and made INVISIBLE when the animation ends, showing the main view. So successive toggles
     * alternate which of the two views receives the new background.
     */
    Runnable fadeOutBgRunnable = new Runnable() {
        @Override
        public void run() {
            Animation anim;
            if (bgBitmap == null) {
                bgFirstShow = false;
                bgMainView.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgMainView.setImageResource(0);
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
            } else {
                bgMainView.clearColorFilter();
                bgMainView.setImageBitmap(bgBitmap);
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bgSubView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bgSubView.startAnimation(anim);
        }
    };

    /**
     * The maximum comes from the stored total in milliseconds: 245000 gives 245 seconds. While the
     * service is playing the updater is posted; otherwise it is removed, and without a service the
     * current time is shown from the stored value.
     */
    public void updateProgressBar() {
        progressSeekBar.setMax(Preferences.getInstance().getInt(Preferences.Key.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        if (common.isServiceRunning()) {
            if (common.getService().isPlaying()) {
                handler.post(progressUpdater);
            } else {
                handler.removeCallbacks(progressUpdater);
            }
        } else {
            handler.removeCallbacks(progressUpdater);
            currentTimeText.setText(MusicUtils.formatDuration(Preferences.getInstance().getInt(Preferences.Key.SONG_CURRENT_SEEK_DURATION, 0)));
        }
        totalTimeText.setText(MusicUtils.formatDuration(Preferences.getInstance().getInt(Preferences.Key.SONG_TOTAL_SEEK_DURATION, 0)));
    }
}
