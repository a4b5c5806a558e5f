/*
 * Drives the playback service the way the app and the edge panel do. Calls go through the
 * application's playback controller or through startService intents. runStartedServices stands in
 * for the system: it creates the service once and hands it every queued start command. Time moves
 * only when the main looper is advanced, so song ends, repeats and saved positions follow the
 * milliseconds passed to advance. The shared `system` controller is the one live service. Setting
 * it to null after destroy lets the next command build a fresh service, which shows what it
 * restores from Preferences and the database.
 */
package com.welvirel.tl.ss.music.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.query.Preferences.PrefKey;
import com.welvirel.tl.ss.music.tasks.AddToQueueTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Common app;
    private ArrayList<Song> songs;
    private ServiceController<MusicService> system;

    @Before
    public void setUp() {
        // The process-wide singletons belong to the previous test's application.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        // Same reason as the line above: the playlist singleton must be rebuilt for the new
        // application.
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        app = (Common) Host.install();
        // The full library in query order is the queue most tests play from.
        songs = MediaStoreQueries.querySongs("SONGS", "");
    }

    @Test
    public void playsAListFromTheChosenSong() {
        // playSongAt only queues a start command on the application; the service runs once
        // runStartedServices delivers it.
        app.getPlaybackController().playSongAt(songs, 2);
        MusicService service = runStartedServices();

        assertEquals(songs.get(2).title, service.getCurrentSong().title);
        assertTrue(service.getMediaPlayer().isPlaying());
        // Starting a song saves its queue index (2) and duration to Preferences. It stores the
        // title for the edge panel under SERVICE_SONG_NAME and records the song first in both
        // recent songs and top tracks.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(2, Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, -1));
        assertEquals(songs.get(2).duration, Preferences.getInstance().getInt(PrefKey.SONG_TOTAL_SEEK_DURATION, 0));
        assertEquals(songs.get(2).title, PrefsHelper.getString(app, "SERVICE_SONG_NAME"));
        assertEquals(songs.get(2).title, app.getDatabaseHelper().getRecentSongs().get(0).title);
        assertEquals(songs.get(2).title, app.getDatabaseHelper().getTopTracks().get(0).title);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be the now-playing update. It carries no extra under the
        // play/pause action key.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(MusicService.UPDATE_NOW_PLAYING_UI, update.getAction());
        assertFalse(update.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE"));
    }

    @Test
    public void pausesAndResumes() {
        app.getPlaybackController().playSongAt(songs, 0);
        MusicService service = runStartedServices();
        // 1000 ms of looper time gives the pause a position to save.
        advance(1000);

        app.getPlaybackController().togglePlayback();
        assertFalse(service.isPlaying());
        assertFalse(service.getMediaPlayer().isPlaying());
        // Pausing saves the current position, 1000 ms, as the current seek duration.
        assertEquals(1000, Preferences.getInstance().getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0));

        // the edge panel's play/pause button
        send(MusicService.ACTION_PAUSE);
        // With the service paused, ACTION_PAUSE resumes it from the same 1000 ms position.
        runStartedServices();
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals(1000, service.getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void goesToTheNextAndPreviousSong() {
        app.getPlaybackController().playSongAt(songs, 1);
        MusicService service = runStartedServices();

        app.getPlaybackController().playNext();
        // advance(0) runs the work the controller posted, so the song change has happened before
        // the check.
        advance(0);
        assertEquals(songs.get(2).title, service.getCurrentSong().title);
        app.getPlaybackController().playPrevious();
        advance(0);
        assertEquals(songs.get(1).title, service.getCurrentSong().title);
        // a song that ends goes on to the next
        advance(songs.get(1).duration + 100);
        // 100 ms past the end of song 1, completion has moved the queue on to index 2, which is
        // playing.
        assertEquals(songs.get(2).title, service.getCurrentSong().title);
        assertTrue(service.getMediaPlayer().isPlaying());
        // the service ends, the edge panel starts it again: the earlier previous is not run again
        system.destroy();
        // Clearing the controller makes runStartedServices build a new service for the next
        // command.
        system = null;
        // The new service has only stored state to go on, and must come back on song 2.
        send(MusicService.ACTION_PAUSE);
        assertEquals(songs.get(2).title, runStartedServices().getCurrentSong().title);
    }

    @Test
    public void shufflesAndUnshufflesTheQueue() {
        app.getPlaybackController().playSongAt(songs, 0);
        MusicService service = runStartedServices();

        // the edge panel's shuffle button; a reshuffle can give back the same order
        for (int i = 0; i < 5 && titles(service.getQueue()).equals(titles(songs)); i++) {
            // Up to five shuffles are tried, stopping as soon as the order differs. This keeps a
            // reshuffle that happens to return the original order from failing the test.
            send(MusicService.ACTION_SHUFF);
            runStartedServices();
        }
        assertNotEquals(titles(songs), titles(service.getQueue()));
        // Shuffling keeps the playing song current and saves the new order to the database queue.
        assertEquals(songs.get(0).title, service.getCurrentSong().title);
        assertEquals(titles(service.getQueue()), titles(app.getDatabaseHelper().getQueue()));

        send(MusicService.ACTION_SHUFF_OFF);
        runStartedServices();
        assertEquals(titles(songs), titles(service.getQueue()));
        // Turning shuffle off restores the original order. The current index returns to 0 because
        // song 0, still playing, is first in that order.
        assertEquals(0, service.getCurrentSongIndex());
    }

    @Test
    public void repeatsOneAllAndABWithACount() {
        // A two-song queue keeps the repeat-all and end-of-queue cases short.
        ArrayList<Song> two = new ArrayList<>(songs.subList(0, 2));
        app.getPlaybackController().playSongAt(two, 0);
        MusicService service = runStartedServices();
        long first = two.get(0).duration, second = two.get(1).duration;

        // repeat one, 2 times: the song plays 3 times, then the queue goes on
        repeat(2, 2);
        // Repeat one with count 2 plays the first song three times. At 3 × first − 100 ms it is
        // still current; 200 ms later, 100 ms past the third end, the second song plays. The mode
        // then goes back to 0.
        advance(3 * first - 100);
        assertEquals(two.get(0).title, service.getCurrentSong().title);
        advance(200);
        assertEquals(two.get(1).title, service.getCurrentSong().title);
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, -1));

        // repeat all, once: back to the first song, then it stops after the last
        repeat(1, 1);
        // Repeat all, once: 100 ms after the second song ends, the queue wraps to the first. After
        // first + second more, the single extra pass has ended and playback stops.
        advance(second + 100);
        assertEquals(two.get(0).title, service.getCurrentSong().title);
        advance(first + second);
        assertFalse(service.isPlaying());

        // A-B from 1 s to 2 s, once
        app.getPlaybackController().playSongAt(two, 0);
        runStartedServices();
        // Mode 3 is A-B. The range is set on the running service before the command, here 1000 to
        // 2000 ms, repeated once.
        repeat(3, 1, 1000, 2000);
        advance(1500);
        // The first check falls inside the range. The second, after the one repeat is used up, is
        // past B, and the repeat mode has returned to 0.
        assertTrue(service.getMediaPlayer().getCurrentPosition() < 2000);
        advance(1000);
        assertTrue(service.getMediaPlayer().getCurrentPosition() > 2000);
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, -1));
    }

    @Test
    public void playsNextAndAddsToTheQueue() throws Exception {
        app.getPlaybackController().playSongAt(new ArrayList<>(songs.subList(0, 2)), 0);
        MusicService service = runStartedServices();

        // the song list's "play next" and "add to queue", and the add-to bar's "queue"
        new AddToQueueTask(songs.get(4).title, false, songs.get(4)).execute().get();
        new AddToQueueTask(songs.get(3).title, true, songs.get(3)).execute().get();
        advance(0);
        ArrayList<Song> more = new ArrayList<>(songs.subList(5, 6));
        app.getPlaybackController().appendToQueue(more);
        assertEquals(titles(Arrays.asList(songs.get(0), songs.get(4), songs.get(1), songs.get(3), songs.get(5))), titles(service.getQueue()));

        app.getPlaybackController().playNext();
        advance(0);
        // The song after index 0 is now the one inserted as play next, song 4.
        assertEquals(songs.get(4).title, service.getCurrentSong().title);
    }

    @Test
    public void restoresTheQueueAndPositionAfterARestart() {
        app.getPlaybackController().playSongAt(songs, 3);
        runStartedServices();
        advance(1500);
        system.destroy();
        system = null;
        // After destroy the application no longer reports the service as running.
        assertFalse(app.isServiceRunning());

        // the edge panel's play/pause button starts it again
        send(MusicService.ACTION_PAUSE);
        MusicService service = runStartedServices();
        assertEquals(titles(songs), titles(service.getQueue()));
        assertEquals(songs.get(3).title, service.getCurrentSong().title);
        assertTrue(service.getMediaPlayer().isPlaying());
        // The restarted service brings back the whole queue, index 3 and the 1500 ms position, and
        // resumes playing.
        assertEquals(1500, service.getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void restartsTheSongAndStopsThroughTheController() {
        app.getPlaybackController().playSongAt(songs, 3);
        MusicService service = runStartedServices();
        advance(1500);
        app.getPlaybackController().restartTrack();
        advance(0);
        // restartTrack seeks back toward the start, so the position falls below 1500 and playback
        // goes on.
        assertTrue(service.getMediaPlayer().getCurrentPosition() < 1500);
        assertTrue(service.getMediaPlayer().isPlaying());

        system.destroy();
        system = null;
        // a stop while the service is down starts it, but does not play the saved queue
        app.getPlaybackController().stopPlayback();
        service = runStartedServices();
        assertEquals(songs.get(3).title, service.getCurrentSong().title);
        // A stop while the service is down builds it with the saved song 3 loaded but not playing.
        assertFalse(service.isPlaying());
    }

    // What the system does with startService: creates the service once, then hands it each command.
    private MusicService runStartedServices() {
        Intent intent;
        // Drains every queued start intent, including ones queued while earlier commands ran,
        // until none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first intent creates the service; later ones reuse it, as the system does
            // for an already running service.
            if (system == null) {
                system = Robolectric.buildService(MusicService.class, intent).create();
            }
            // create() only runs onCreate, so every intent, the first included, is delivered here
            // by hand.
            system.get().onStartCommand(intent, 0, 0);
        }
        // Runs whatever the commands posted to the main looper before the caller checks state.
        advance(0);
        // Returns the instance the application holds, which tests use for queue and player checks.
        return app.getService();
    }

    // As the edge panel's buttons send it.
    private void send(String action) {
        // Only records the intent on the shadow application; it reaches the service at the next
        // runStartedServices.
        app.startService(new Intent(app, MusicService.class).setAction(action));
    }

    // As CustomRepeatDialog saves and sends it.
    private void repeat(int mode, int count, int... abRange) {
        // The count and NEED_COUNT flag are saved before the mode, and all before the command,
        // because the service reads them when ACTION_REPEAT is delivered.
        Preferences.getInstance().putInt(PrefKey.REPEAT_COUNT, count);
        Preferences.getInstance().putBoolean(PrefKey.NEED_COUNT, true);
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, mode);
        if (mode == 3) {
            // A-B needs a running service, since the range goes straight to app.getService().
            app.getService().setRepeatRange(abRange[0], abRange[1]);
        }
        send(MusicService.ACTION_REPEAT);
        runStartedServices();
    }

    private static void advance(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task due within that time,
        // so ms = 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> titles(List<Song> list) {
        List<String> titles = new ArrayList<>();
        for (Song song : list) {
            titles.add(song.title);
        }
        return titles;
    }
}
