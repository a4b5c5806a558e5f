/*
 * Plays a queue of songs with one MediaPlayer as a started background service, with a media
 * notification and a MediaSession for hardware buttons and system controls. Requests arrive as
 * direct method calls, as intents from the notification buttons, or through the session callback.
 * Each request changes the queue, index and flags, then calls update(), which refreshes the
 * notification and the session and broadcasts UPDATE_NOW_PLAYING_UI. Playback always runs play(),
 * then asynchronous preparation, then onPrepared, which seeks and starts only if sound is still
 * wanted. Queue, index and seek are saved to the database and Preferences so a later start resumes
 * them.
 */
package com.welvirel.tl.ss.music.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.query.TrackInfo;

import java.util.ArrayList;
import java.util.Collections;

/*
  MusicService plays the queue with one MediaPlayer. It is only ever started, never bound: screens
  reach it through Common.getService() and send requests through PlaybackController.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public interface ServiceCallback {
        void onServiceConnected(MusicService musicService);
    }

    /**
     * The notification buttons send these actions back to this service, where onStartCommand
     * dispatches them.
     */
    public static final String ACTION_NEXT = "com.welvirel.tl.audioplayer.edgemusic.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.welvirel.tl.audioplayer.edgemusic.action.PREVIOUS";
    // The play/pause buttons send PAUSE; it toggles.
    public static final String ACTION_PAUSE = "com.welvirel.tl.audioplayer.edgemusic.action.PAUSE";
    /**
     * Shuffle and repeat arrive as intents from other components and have no notification button.
     */
    public static final String ACTION_SHUFF = "ACTION_SHUFF";
    public static final String ACTION_SHUFF_OFF = "ACTION_SHUFF_OFF";
    public static final String ACTION_REPEAT = "ACTION_REPEAT";
    public static final String UPDATE_NOW_PLAYING_UI = "com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI";

    /**
     * The channel exists only from API 26; the fixed id 1 makes every update replace the one
     * playback notification.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private Common app;
    private ServiceCallback callback;
    private MediaPlayer player;
    // The live queue: callers edit this list directly, so it is never replaced.
    private final ArrayList<Song> queue = new ArrayList<>();
    // Order before shuffling, for ACTION_SHUFF_OFF; null when not shuffled.
    private ArrayList<Song> unshuffled;
    /**
     * Callers can set the index to any value through setCurrentSongIndex, and queue edits can
     * shrink the list, so getCurrentSong checks bounds.
     */
    private int index;
    /**
     * Compared by reference with the current queue entry, so resumePlayback can tell whether the
     * player still holds that song.
     */
    private Song loadedSong;
    /**
     * prepared means the player has finished preparing loadedSong, while playing means sound is
     * wanted. playing can be true before prepared, in which case onPrepared starts the player.
     */
    private boolean prepared;
    private boolean playing;
    /**
     * Seek in ms applied in onPrepared, because the player cannot seek before preparation ends.
     */
    private int startAt;
    /**
     * A-B range in ms; abLoop stays idle while repeatEnd is not greater than repeatStart, e.g.
     * both 0 after clearStopMode.
     */
    private int repeatStart;
    private int repeatEnd;
    /**
     * Current fade level from 0 to 1; it is also what regaining audio focus restores after
     * ducking.
     */
    private float volume = 1f;
    /**
     * Replaced on every play(): first by the quick version, then by the full one from a background
     * thread.
     */
    private TrackInfo nowPlaying;
    /**
     * Bound to the main looper, so the fader, the A-B loop and their player calls all run on the
     * main thread.
     */
    private Handler handler;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private MediaSession session;
    private NotificationManager notificationManager;

    // Fade effect: steps the volume towards full while playing, towards 0 (then pauses) otherwise.
    private final Runnable fader = new Runnable() {
        @Override
        public void run() {
            // Steps of 0.1 every 100 ms make a full fade about one second; Math.min and Math.max
            // clamp float drift at both ends.
            volume = playing ? Math.min(1f, volume + 0.1f) : Math.max(0f, volume - 0.1f);
            player.setVolume(volume, volume);
            // Only a fade-out that reached silence pauses the player; a fade-in stops reposting at
            // full volume, and a fade-out keeps stepping until 0.
            if (!playing && volume == 0f) {
                player.pause();
            } else if (!playing || volume < 1f) {
                handler.postDelayed(this, 100);
            }
        }
    };

    // Repeat mode 3: goes back to A whenever the position passes B.
    private final Runnable abLoop = new Runnable() {
        @Override
        public void run() {
            // REPEAT_MODE is read on every tick, so a mode change made elsewhere stops the loop at
            // its next run without anyone cancelling it.
            if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) != 3 || repeatEnd <= repeatStart) {
                return;
            }
            // With A = 10000 and B = 20000, a tick that finds the position at 20050 seeks back to
            // 10000; because of the 100 ms polling, playback can run up to about that far past B.
            if (prepared && playing && player.getCurrentPosition() >= repeatEnd) {
                // When the counted repeats run out, repeatAgain turns repeat off and clears the
                // range, so the loop ends and playback continues past B.
                if (!repeatAgain()) {
                    update();
                    return;
                }
                player.seekTo(repeatStart);
            }
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Common) getApplication();
        handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the playback notification silent.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        // The player is created only here and reused for every song through reset() in play().
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while audio plays with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Saved effects are attached to this player's audio session; the player is never
        // recreated, so the session id stays the same for the service's lifetime.
        EqualizerActivity.applySavedEffects(app, player.getAudioSessionId());

        session = new MediaSession(this, "MusicService");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                resumePlayback();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
            }

            @Override
            public void onSeekTo(long pos) {
                // Seeks that arrive before preparation finishes are dropped.
                if (prepared) {
                    player.seekTo((int) pos);
                }
            }
        });
        // An active session receives media buttons and appears in the system's media controls.
        session.setActive(true);

        // The saved queue and position, so a start from the edge panel or the notification resumes it.
        queue.addAll(app.getDatabaseHelper().getQueue());
        // The saved position is clamped to the restored queue: 7 with 5 songs becomes 4, and with
        // an empty queue Math.min gives -1, which Math.max raises to 0.
        index = Math.max(0, Math.min(Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0), queue.size() - 1));

        // Registered before the controller runs its pending request, so code it reaches can
        // already get this service from Common.
        app.setService(this);
        // Once per service lifetime: the controller registers itself and runs its pending request.
        app.getPlaybackController().onServiceConnected(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond starting the service.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_NEXT.equals(action)) {
            playNext();
        } else if (ACTION_PREVIOUS.equals(action)) {
            playPrevious();
        } else if (ACTION_PAUSE.equals(action)) {
            togglePlayback();
        } else if (ACTION_SHUFF.equals(action)) {
            enableShuffle();
        } else if (ACTION_SHUFF_OFF.equals(action)) {
            disableShuffle();
        } else if (ACTION_REPEAT.equals(action)) {
            // REPEAT_MODE, REPEAT_COUNT and NEED_COUNT are already saved by the sender.
            handler.removeCallbacks(abLoop);
            // Removing before posting keeps at most one A-B loop running.
            handler.post(abLoop);
            update();
        }
        // START_NOT_STICKY: the system does not restart a killed service by itself; the next start
        // restores whatever saveQueue last wrote.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the null return refuses any bind request.
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops pending fader and A-B loop runs so none of them touches the player after release.
        handler.removeCallbacksAndMessages(null);
        // Saved even when empty, so a cleared queue is not restored on the next start.
        app.getDatabaseHelper().saveQueue(queue);
        // A cleared queue keeps the zeroed position and seek its caller writes.
        if (!queue.isEmpty()) {
            Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, index);
            if (prepared) {
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, player.getCurrentPosition());
            }
        }
        // Released only after its position has been read, since a released player cannot be
        // queried.
        player.release();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            // Before API 26 focus is abandoned by listener; from API 26 there is something to
            // abandon only if a request was ever built.
            audioManager.abandonAudioFocus(this);
        }
        session.release();
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        // Common loses the service before the broadcast, so screens that refresh on it find no
        // service.
        app.setService(null);
        sendBroadcast(new Intent(UPDATE_NOW_PLAYING_UI).setPackage(getPackageName()));
        super.onDestroy();
    }

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    public ArrayList<Song> getQueue() {
        // Returns the live list, not a copy; callers that reorder or remove entries must keep
        // index on the intended song.
        return queue;
    }

    public int getCurrentSongIndex() {
        return index;
    }

    public void setCurrentSongIndex(int index) {
        this.index = index;
    }

    public Song getCurrentSong() {
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    public TrackInfo getNowPlaying() {
        return nowPlaying;
    }

    public MediaPlayer getMediaPlayer() {
        return player;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPlaylist(ArrayList<Song> songs) {
        // Nothing is played here: the player keeps its old song until play() runs, and
        // resumePlayback detects the mismatch through loadedSong.
        queue.clear();
        queue.addAll(songs);
        unshuffled = null;
        index = 0;
        // The saved seek is zeroed so the new first song starts from 0 when it is played through
        // playSongAtPosition.
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        saveQueue();
    }

    public void playSongs(ArrayList<Song> songs) {
        setPlaylist(songs);
        play(0, 0);
    }

    /**
     * The current song resumes at the saved seek (restored after a restart, or set on the edge
     * panel while the service was down); any other song starts from its beginning.
     */
    public void playSongAtPosition(int position) {
        // With index 2 and a saved seek of 45000, position 2 resumes at 45 s, while position 3
        // starts at 0.
        play(position, position == index ? Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0) : 0);
    }

    public void playNext() {
        if (!queue.isEmpty()) {
            // Wraps whatever the repeat mode: at index 4 of a 5-song queue the next position is 0.
            play((index + 1) % queue.size(), 0);
        }
    }

    // More than 3 s into the song restarts it; otherwise the previous song plays.
    public void playPrevious() {
        if (prepared && player.getCurrentPosition() > 3000) {
            player.seekTo(0);
        } else if (!queue.isEmpty()) {
            // From the first song this wraps to the last.
            play(index > 0 ? index - 1 : queue.size() - 1, 0);
        }
    }

    public void resumePlayback() {
        // If nothing is loaded, or the queue changed under the loaded song, the current entry is
        // prepared afresh from its saved seek.
        if (loadedSong == null || loadedSong != getCurrentSong()) {
            playSongAtPosition(index);
        } else if (!playing) {
            playing = true;
            // While still preparing, onPrepared starts the player, since playing is now true.
            if (prepared) {
                startPlayer();
            }
            update();
        }
    }

    public void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(fader);
        if (prepared) {
            // With fading on, the player keeps running while the volume falls and the fader pauses
            // it at 0. If the player is not actually running, it pauses at once.
            if (Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false) && player.isPlaying()) {
                handler.post(fader);
            } else {
                player.pause();
            }
            // Saved at the moment of the request, so with a fade it is slightly earlier than where
            // sound actually stops.
            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, player.getCurrentPosition());
        }
        update();
    }

    public void togglePlayback() {
        if (playing) {
            pause();
        } else {
            resumePlayback();
        }
    }

    // Pauses and takes the notification away.
    public void stopPlayback() {
        pause();
        // pause() ends in update(), which re-posts the notification as paused, so it is removed
        // here both as foreground and by id.
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void enqueueSong(Song song) {
        queue.add(song);
        saveQueue();
        update();
    }

    public void enqueueSongs(ArrayList<Song> songs) {
        queue.addAll(songs);
        saveQueue();
        update();
    }

    public void playSongNext(Song song) {
        // Inserts right after the current song; Math.min keeps the position valid when index is at
        // or past the end, so an empty queue inserts at 0.
        queue.add(Math.min(index + 1, queue.size()), song);
        saveQueue();
        update();
    }

    public void clearQueue() {
        handler.removeCallbacks(fader);
        // reset() drops the loaded source so the old song cannot be resumed; prepared and
        // loadedSong are cleared to match.
        player.reset();
        prepared = false;
        playing = false;
        loadedSong = null;
        queue.clear();
        unshuffled = null;
        index = 0;
        saveQueue();
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
        update();
    }

    public void randomizeOrder() {
        // Unlike enableShuffle, this neither remembers the old order nor keeps the current song at
        // index, so index may now name a different song.
        Collections.shuffle(queue);
        saveQueue();
    }

    /**
     * Shuffles by reordering the queue, so next and previous stay index + 1 and index - 1. The song
     * in the player keeps its place.
     */
    public void enableShuffle() {
        if (queue.isEmpty()) {
            return;
        }
        // The pre-shuffle order is captured only once, so shuffling again still returns to the
        // original order.
        if (unshuffled == null) {
            unshuffled = new ArrayList<>(queue);
        }
        Collections.shuffle(queue);
        // Swapping puts the loaded song back at index: if it was at 2 and landed at 5, entries 5
        // and 2 trade places. If the loaded song is not in the queue, the shuffle is left as is.
        int at = queue.indexOf(loadedSong);
        if (at >= 0 && index < queue.size()) {
            Collections.swap(queue, at, index);
        }
        saveQueue();
        update();
    }

    // Back to the order before shuffling; songs added since then go at the end.
    private void disableShuffle() {
        if (unshuffled == null) {
            return;
        }
        Song current = getCurrentSong();
        // Songs added while shuffled are those not in the saved order; retainAll drops songs
        // removed meanwhile. Both steps rely on Song's equals.
        ArrayList<Song> added = new ArrayList<>(queue);
        added.removeAll(unshuffled);
        unshuffled.retainAll(queue);
        unshuffled.addAll(added);
        queue.clear();
        queue.addAll(unshuffled);
        unshuffled = null;
        // If the current song is gone, indexOf gives -1 and the index falls back to 0.
        index = Math.max(0, queue.indexOf(current));
        saveQueue();
        update();
    }

    // A-B repeat range in ms, used in repeat mode 3.
    public void setRepeatRange(int start, int end) {
        repeatStart = start;
        repeatEnd = end;
        // The jump to A happens only when prepared; otherwise playback starts where play() placed
        // it.
        if (prepared) {
            player.seekTo(start);
        }
        handler.removeCallbacks(abLoop);
        // A range whose end is not after its start is stored, but abLoop returns at once for it.
        handler.post(abLoop);
    }

    public int getRepeatStart() {
        return repeatStart;
    }

    public int getRepeatEnd() {
        return repeatEnd;
    }

    // Leaves A-B repeat.
    public void clearStopMode() {
        repeatStart = 0;
        repeatEnd = 0;
        handler.removeCallbacks(abLoop);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A zero seek is skipped because a freshly prepared player already starts at 0.
        if (startAt > 0) {
            mp.seekTo(startAt);
        }
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, mp.getDuration());
        app.getDatabaseHelper().addSongById(loadedSong.id);
        app.getDatabaseHelper().insertSongById(loadedSong.id);
        // If a pause arrived during preparation, playing is false and the song stays prepared but
        // silent.
        if (playing) {
            startPlayer();
        }
        // The A-B loop restarts for every new song but acts only in mode 3 with a valid range.
        handler.removeCallbacks(abLoop);
        handler.post(abLoop);
        update();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Mode 2 replays the song from 0 and mode 3 replays from A; otherwise the queue advances,
        // and mode 1 wraps to the first song only after the last one ends.
        int mode = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0);
        // Each pass uses one counted repeat: with REPEAT_COUNT 2 in mode 2, the song plays three
        // times in total, and on the third end repeatAgain returns false and the queue moves on.
        if ((mode == 2 || mode == 3) && repeatAgain()) {
            mp.seekTo(mode == 3 ? repeatStart : 0);
            // Started directly rather than through startPlayer, so focus and fade are not redone
            // for a repeat.
            mp.start();
        } else if (index + 1 < queue.size()) {
            play(index + 1, 0);
        } else if (mode == 1 && repeatAgain()) {
            play(0, 0);
        } else {
            // Past the last song with no repeat, the player stays prepared at its end and playing
            // turns false.
            playing = false;
            update();
        }
    }

    // A song that cannot be played is skipped.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        loadedSong = null;
        // Only moves forward and never wraps, so if every remaining song fails, playback ends
        // paused instead of looping.
        if (index + 1 < queue.size()) {
            play(index + 1, 0);
        } else {
            playing = false;
            update();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are ignored until a song is prepared.
        if (!prepared) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking lowers the volume to 0.2 instead of pausing; regaining focus restores the
            // current fade level, which is not always full volume.
            player.setVolume(0.2f, 0.2f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            player.setVolume(volume, volume);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // pause() clears playing, so regaining focus after a transient loss does not resume by
            // itself.
            pause();
        }
    }

    private void play(int position, int seek) {
        // An out-of-range position does nothing, which also covers an empty queue.
        if (position < 0 || position >= queue.size()) {
            return;
        }
        handler.removeCallbacks(fader);
        index = position;
        loadedSong = queue.get(position);
        prepared = false;
        playing = true;
        startAt = seek;
        // The saved seek is zeroed at once; the real start point waits in startAt until
        // onPrepared.
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        saveQueue();
        // These PrefsHelper keys mirror the new song for readers outside this service; the
        // favourite flag is stored as the string "true" or "false".
        PrefsHelper.putString(this, "SERVICE_SONG_NAME", loadedSong.title);
        PrefsHelper.putLong(this, "SERVICE_IMAGE_PATH", loadedSong.albumId);
        PrefsHelper.putString(this, "SERVICE_ISFAVORITE", String.valueOf(app.getDatabaseHelper().isFavorite(loadedSong.id)));
        loadNowPlaying(position);
        try {
            // reset() returns the player to idle so a new source can be set, whatever state the
            // previous song left it in.
            player.reset();
            player.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, loadedSong.id));
            // Preparation runs in the background; onPrepared or onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setDataSource is handled like a playback error, so the next song is tried.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void startPlayer() {
        // Focus is requested before every start; from API 26 the request object is built once and
        // reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(this).build();
            }
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        handler.removeCallbacks(fader);
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false)) {
            // A fade-in starts from silence only when the player is stopped; resuming during a
            // fade-out climbs from the current level.
            if (!player.isPlaying()) {
                volume = 0f;
            }
            handler.post(fader);
        } else {
            volume = 1f;
        }
        player.setVolume(volume, volume);
        player.start();
    }

    // Counted repeat (NEED_COUNT): each loop uses one of REPEAT_COUNT; with none left repeat turns off.
    private boolean repeatAgain() {
        Preferences preferences = Preferences.getInstance();
        // Without counting, repeats never run out.
        if (!preferences.getBoolean(Preferences.PrefKey.NEED_COUNT, false)) {
            return true;
        }
        int count = preferences.getInt(Preferences.PrefKey.REPEAT_COUNT, 0);
        if (count > 0) {
            preferences.putInt(Preferences.PrefKey.REPEAT_COUNT, count - 1);
            return true;
        }
        // When the count is used up, repeat turns off and the A-B range is cleared, so
        // onCompletion and abLoop fall through to normal playback.
        preferences.putInt(Preferences.PrefKey.REPEAT_MODE, 0);
        preferences.putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        clearStopMode();
        return false;
    }

    private void saveQueue() {
        // Every queue change writes both the list and the index, so a restart returns to the same
        // song.
        app.getDatabaseHelper().saveQueue(queue);
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, index);
    }

    // Title at once; cover and colour (a synchronous image load) off the main thread.
    private void loadNowPlaying(final int position) {
        TrackInfo info = new TrackInfo();
        // The queue is passed here for the immediate version; the background call passes null.
        info.populate(this, queue, position);
        nowPlaying = info;
        new Thread(() -> {
            try {
                TrackInfo full = new TrackInfo();
                full.populate(this, null, position);
                // Another song may start while the image loads; the full info is kept only if
                // position still equals index, so a slow load cannot replace newer info.
                if (position == index) {
                    nowPlaying = full;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // Every change: notification, media session and the screens (which read the state back from here).
    private void update() {
        updateNotification();
        Song song = getCurrentSong();
        if (song != null) {
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, song.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, song.artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, song.album)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, song.duration).build());
        }
        // The advertised actions decide which buttons system controls show; the position is
        // reported as 0 until prepared.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        prepared ? player.getCurrentPosition() : 0, 1f).build());
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent(UPDATE_NOW_PLAYING_UI).setPackage(getPackageName()));
    }

    // Foreground while playing; on pause the notification stays but can be swiped away.
    private void updateNotification() {
        Song song = getCurrentSong();
        // No current song, e.g. after clearQueue: leave the foreground state and remove the
        // notification.
        if (song == null) {
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(song.title)
                .setContentText(song.artist)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, NowPlayingActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_media_previous, "Previous", serviceAction(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", serviceAction(ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, "Next", serviceAction(ACTION_NEXT))
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        Notification notification = builder.build();
        if (playing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground call must name the media playback type.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            // stopForeground(false) leaves the foreground state but keeps the notification, which
            // notify then refreshes with the Play button.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent serviceAction(String action) {
        // All three actions share request code 0 but stay distinct PendingIntents because their
        // intent actions differ.
        return PendingIntent.getService(this, 0, new Intent(this, MusicService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
