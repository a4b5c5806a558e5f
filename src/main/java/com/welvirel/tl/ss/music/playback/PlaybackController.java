/*
 * Takes playback requests from the UI and passes them to MusicService, starting the service first
 * when the app reports it is not running. Each request method stores its arguments in songs,
 * requestedSong or songPosition and records an action code in pendingAction. It then either calls
 * the running service at once and clears the code, or starts the service and leaves the code set.
 * onServiceConnected, the MusicService.ServiceCallback method, later replays the stored code from
 * those same fields. A second request made before the service connects overwrites the shared
 * fields and the code, so only the last request's action runs.
 */
package com.welvirel.tl.ss.music.playback;

import android.content.Context;
import android.content.Intent;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;

import java.util.ArrayList;

/*
  PlaybackController class receives data such as all the song ArrayList , clicked item's index position.
  This data received , is sent to MusicService for further execution
 */
public class PlaybackController implements MusicService.ServiceCallback {
    private Context context;
    /**
     * Code of the last request. It is read by onServiceConnected when the service was not yet
     * running, and reset once it has run, or at once when the running service takes the request.
     */
    private int pendingAction = 0;
    private Common app;
    /**
     * List from playSongs, playSongAt, playAllShuffled, appendToQueue or shuffleSongs. The
     * caller's reference is kept as given, and onServiceConnected reads it again for actions 931,
     * 228, 231, 229 and 233.
     */
    private ArrayList<Song> songs;
    /**
     * Single song for enqueueSong and playSongNext, held here until a pending action 227 or 226
     * runs.
     */
    private Song requestedSong;
    /**
     * Start index given to playSongAt, read back by action 231.
     */
    private int songPosition;

    public PlaybackController(Context context) {
        this.context = context;
        // The application object reports whether the service is running and hands out both the
        // service and the shared PlaybackController.
        app = (Common) context.getApplicationContext();
    }

    /**
     * startService returns before the service is connected. The request is carried out later, in
     * onServiceConnected, from pendingAction, songs, requestedSong and songPosition.
     */
    private void startMusicService() {
        Intent serviceIntent = new Intent(context, MusicService.class);
        context.startService(serviceIntent);
    }

    @Override
    public void onServiceConnected(MusicService musicService) {
        // The callback is registered on the app's service before the switch, so every replayed
        // action works on the service that just connected.
        app = (Common) context.getApplicationContext();
        app.getService().setCallback(this);

        try {
            // Runs the action that was requested while the service was not yet running
            switch (pendingAction) {
                // Code 931 comes from playAllShuffled. The list is loaded, randomizeOrder runs on
                // it, and then position 0 is played.
                case 931: {
                    app.getService().setPlaylist(songs);
                    app.getService().randomizeOrder();
                    app.getService().playSongAtPosition(0);
                }
                break;
                // 228 comes from playSongs, 227 from enqueueSong and 226 from playSongNext, which
                // read songs or requestedSong as stored before the service started.
                case 228: {
                    app.getService().playSongs(songs);
                }
                break;
                case 227: {
                    app.getService().enqueueSong(requestedSong);
                }
                break;
                case 226: {
                    app.getService().playSongNext(requestedSong);
                }
                break;
                case 236: {
                    app.getService().stopPlayback();
                }
                break;
                case 237: {
                    app.getService().resumePlayback();
                }
                break;
                case 235: {
                    app.getService().playNext();
                }
                break;
                // 231 comes from playSongAt and plays the stored list from the stored
                // songPosition.
                case 231: {
                    app.getService().setPlaylist(songs);
                    app.getService().playSongAtPosition(songPosition);
                }
                break;
                // 229 comes from shuffleSongs. On this path SHUFFLE_MODE is saved before the
                // playlist is set. The running path saves it last.
                case 229: {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getService().setPlaylist(songs);
                    app.getService().enableShuffle();
                    app.getService().playSongAtPosition(0);
                }
                break;
                case 234: {
                    app.getService().clearQueue();
                }
                break;
                // 232 comes from openNowPlaying. The screen opens only when the queue holds at
                // least one song. FLAG_ACTIVITY_NEW_TASK is needed because the stored context may
                // be any Context, not an Activity.
                case 232: {
                    if (app.getService().getQueue().size() > 0) {
                        Intent intent = new Intent(context, NowPlayingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
                break;
                case 233: {
                    app.getService().enqueueSongs(songs);
                }
                break;
                // 230 comes from restartTrack when the service was down. The saved seek is zeroed,
                // then the saved CURRENT_SONG_POSITION is played, defaulting to 0 when none is
                // stored.
                case 230: {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                    app.getService().playSongAtPosition(Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));
                }
                break;
                case 238: {
                    app.getService().playPrevious();
                }
                break;
                case 225: {
                    Intent intent = new Intent(context, EqualizerActivity.class);
                    context.startActivity(intent);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pendingAction = 0;
    }

    public void playSongs(ArrayList<Song> songs) {
        this.songs = songs;
        this.pendingAction = 228;

        // When the service is down, the request waits in pendingAction. Otherwise the code is
        // cleared before the direct call, so a later onServiceConnected does not run it a second
        // time. The methods below follow the same pattern.
        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().playSongs(this.songs);
        }
    }

    public void playNext() {
        this.pendingAction = 235;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().playNext();
        }
    }

    /**
     * Does nothing while the service is not running: unlike the other requests, it neither starts
     * the service nor records a pending action.
     */
    public void togglePlayback() {
        try {
            if (app.isServiceRunning()) {
                app.getService().togglePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playPrevious() {
        this.pendingAction = 238;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().playPrevious();
        }
    }

    public void openNowPlaying() {
        this.pendingAction = 232;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            // With the service running, the connection handler is called directly. This applies
            // the same non-empty-queue check as case 232, and it also clears pendingAction.
            onServiceConnected(app.getService());
        }
    }

    public void restartTrack() {
        this.pendingAction = 230;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            // On this path only the current song is sought to 0. The saved seek and position
            // preferences are left untouched, unlike pending action 230.
            app.getService().getMediaPlayer().seekTo(0);
        }
    }

    public void stopPlayback() {
        this.pendingAction = 236;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().stopPlayback();
        }

    }

    public void playSongAt(ArrayList<Song> songs, int pos) {
        // NEED_COUNT and the saved seek duration are reset before the request is recorded, whether
        // or not the service is running.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        this.songs = songs;
        this.songPosition = pos;
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        this.pendingAction = 231;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().setPlaylist(this.songs);
            app.getService().playSongAtPosition(this.songPosition);

            // Shuffle is switched on again after the new playlist is set when the saved
            // SHUFFLE_MODE is 1. The pending path for 231 does not check this preference.
            if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 1) {
                app.getService().enableShuffle();
            }
        }
    }

    public void playAllShuffled(ArrayList<Song> songs) {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        this.songs = songs;
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        this.pendingAction = 931;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            // The playlist is set first so that randomizeOrder and playSongAtPosition(0) act on
            // the new list rather than the old one.
            app.getService().setPlaylist(this.songs);
            app.getService().randomizeOrder();
            app.getService().playSongAtPosition(0);
        }
    }

    public void playSongNext(Song song) {
        this.requestedSong = song;
        this.pendingAction = 226;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().playSongNext(song);
        }
    }

    public void enqueueSong(Song song) {
        this.requestedSong = song;
        this.pendingAction = 227;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().enqueueSong(song);
        }
    }

    public void appendToQueue(ArrayList<Song> songs) {
        this.songs = songs;
        this.pendingAction = 233;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().enqueueSongs(songs);
        }
    }

    public void clearQueue() {
        this.pendingAction = 234;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().clearQueue();
        }
    }

    public void shuffleSongs(ArrayList<Song> songs) {
        this.pendingAction = 229;
        this.songs = songs;

        if (!app.isServiceRunning()) {
            startMusicService();
        } else {
            pendingAction = 0;
            app.getService().setPlaylist(this.songs);
            app.getService().enableShuffle();
            app.getService().playSongAtPosition(0);
            // Saving SHUFFLE_MODE as 1 makes later playSongAt calls on a running service switch
            // shuffle back on.
            Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
        }
    }

}
