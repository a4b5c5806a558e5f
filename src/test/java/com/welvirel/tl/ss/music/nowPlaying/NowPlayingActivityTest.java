/*
 * Tests NowPlayingActivity against a running MusicService. Each test starts with song 1 playing
 * from the full library and the screen opened through the playback controller. Taps are sent as
 * touch events and followed by Services.run, so the service handles the command before any state
 * is read. Time is moved with advance, which steps the main looper clock, so position, repeat and
 * timer behaviour can be checked without real waiting. Page text comes from the pager's current
 * fragment, button icons from their drawable's resource id, and queue actions from the
 * QueueBottomSheet and its overflow popup. tearDown stops all services and resets the AsyncTask
 * shadow so the next test starts clean.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.RangeSeekBar;
import com.welvirel.tl.ss.music.createplaylist.QueueBottomSheet;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.query.Preferences.PrefKey;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Services;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    private Common app;
    private ArrayList<Song> songs;
    private NowPlayingActivity activity;
    private MusicService service;

    @Before
    public void setUp() {
        // The singletons are cleared first, so the Preferences and database used here belong to
        // the app installed next.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        app = (Common) Host.install();
        // Async tasks run inline on the calling thread, so loaders are done as soon as the action
        // that starts them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        songs = MediaStoreQueries.querySongs("SONGS", "");
        // a song plays and Now Playing is opened, as the mini player's tap does
        app.getPlaybackController().playSongAt(songs, 1);
        Services.run();
        service = app.getService();
        app.getPlaybackController().openNowPlaying();
        // The activity is built from the intent that openNowPlaying started, so it gets whatever
        // extras the controller adds.
        activity = Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // advance(0) runs the tasks already posted to the main looper without moving the clock.
        advance(0);
    }

    @After
    public void tearDown() {
        Services.stopAll();
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void showsThePlayingSongAndFollowsNextAndPrevious() {
        assertEquals(songs.get(1).title, text(R.id.songName));
        assertEquals(songs.get(1).artist, text(R.id.artistAlbumName));
        tap(R.id.now_next);
        assertEquals(songs.get(2).title, text(R.id.songName));
        tap(R.id.now_previous);
        assertEquals(songs.get(1).title, text(R.id.songName));
        // a swipe plays the song of the page
        ((NotScrollViewPager) activity.findViewById(R.id.now_pager)).setCurrentItem(3);
        assertEquals(songs.get(3).title, service.getCurrentSong().title);
    }

    @Test
    public void playsAndPauses() {
        tap(R.id.now_play_pause);
        assertFalse(service.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.music_play, icon(R.id.now_play_pause));
        tap(R.id.now_play_pause);
        assertTrue(service.getMediaPlayer().isPlaying());
    }

    @Test
    public void seeks() {
        SeekBar bar = activity.findViewById(R.id.now_seekbar);
        // The bar counts whole seconds, so its max is the duration in milliseconds divided by
        // 1000.
        assertEquals(songs.get(1).duration / 1000, bar.getMax());
        bar.setProgress(2);
        // The seek is only applied when tracking stops, so that callback is invoked after the
        // progress is set. A progress of 2 becomes a position of 2000 ms and the label "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        advance(0);
        assertEquals(2000, service.getMediaPlayer().getCurrentPosition());
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.now_current_time)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatReachTheService() {
        tap(R.id.now_shuffle);
        // a shuffle can give back the same order
        for (int i = 0; i < 5 && titles(songs).equals(titles(service.getQueue())); i++) {
            tap(R.id.now_shuffle);
            tap(R.id.now_shuffle);
        }
        assertNotEquals(titles(songs), titles(service.getQueue()));
        assertEquals(songs.get(1).title, text(R.id.songName));
        tap(R.id.now_shuffle);
        assertEquals(titles(songs), titles(service.getQueue()));

        // a count left by the custom repeat dialog does not hold for a mode chosen with the button
        Preferences.getInstance().putInt(PrefKey.REPEAT_COUNT, 1);
        Preferences.getInstance().putBoolean(PrefKey.NEED_COUNT, true);
        // Two taps of the button are expected to leave REPEAT_MODE at 2.
        tap(R.id.now_repeat);
        tap(R.id.now_repeat);
        assertEquals(2, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
        // Waiting twice the song's length plus 100 ms goes past its end at least twice. Song 1
        // must still be current and playing, so the count set above did not stop the repeat.
        advance(2 * songs.get(1).duration + 100);
        assertEquals(songs.get(1).title, service.getCurrentSong().title);
        assertTrue(service.getMediaPlayer().isPlaying());
    }

    @Test
    public void repeatsAnABRangeWithACount() {
        advance(500);
        // The overflow menu is opened after 500 ms of playback, and the custom repeat item is
        // clicked through the popup's listener.
        page().getView().findViewById(R.id.now_playing_overflow_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.custom_repeat));
        advance(0);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("repeatCustomDialog")).getDialog();
        dialog.findViewById(R.id.rp_ab_layout).performClick();
        advance(0);
        ((EditText) dialog.findViewById(R.id.number_time_repeat)).setText("1");
        RangeSeekBar<?> range = find((ViewGroup) dialog.getWindow().getDecorView(), RangeSeekBar.class);
        // The two drags land at one quarter and three quarters of the bar's width, which place the
        // A and B markers.
        drag(range, 0.25f);
        drag(range, 0.75f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.run();

        int a = service.getRepeatStart(), b = service.getRepeatEnd(), duration = (int) songs.get(1).duration;
        // The markers must fall between 20% and 30% and between 70% and 80% of the duration, which
        // allows slack around the 25% and 75% drag points.
        assertTrue(a > duration / 5 && a < duration * 3 / 10 && b > duration * 7 / 10 && b < duration * 4 / 5);
        assertEquals(R.drawable.repeat_once, icon(R.id.now_repeat));
        // B is passed once: back to A, the count is used up
        advance(b - a + 200);
        assertTrue(service.getMediaPlayer().getCurrentPosition() < b);
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.REPEAT_COUNT, -1));
    }

    @Test
    public void queueSheetReordersPlaysSavesAndClears() {
        click(R.id.now_queue);
        QueueBottomSheet sheet = (QueueBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("queue");
        // a drag of the second row onto the first
        sheet.getAdapter().onItemMove(1, 0);
        assertEquals(songs.get(1).title, service.getQueue().get(0).title);
        // The playing song moved from index 1 to index 0, and the current index must follow it.
        assertEquals(0, service.getCurrentSongIndex());
        RecyclerView list = sheet.getDialog().findViewById(R.id.recyclerView);
        // The sheet's RecyclerView is measured and laid out by hand so that view holders exist for
        // findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Only rows 0 and 1 were swapped, so row 4 still holds song 4.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        advance(0);
        assertEquals(songs.get(4).title, text(R.id.songName));

        click(R.id.now_queue);
        sheet = (QueueBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("queue");
        // Item 1 of the overflow saves the queue as a playlist. The playlist named "Queue" must
        // then list the service's current queue in the same order.
        menuItem(sheet, 1);
        AlertDialog save = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG")).getDialog();
        ((EditText) save.findViewById(R.id.edit_text_playlist)).setText("Queue");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        int id = MusicUtils.idForPlaylist(app, "Queue");
        assertEquals(titles(service.getQueue()), titles(MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(id))));

        // Item 0 clears the queue. With the service still running, this stops the service and
        // finishes the screen.
        menuItem(sheet, 0);
        Services.run();
        assertFalse(app.isServiceRunning());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queueSheetEditsSavesAndClearsTheStoredQueueOnceTheServiceEnds() {
        service.playSongAtPosition(5);
        // Stopping the services after playing position 5 leaves the sheet to edit the stored
        // queue, not a live one.
        Services.stopAll();
        advance(0);
        click(R.id.now_queue);
        QueueBottomSheet sheet = (QueueBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("queue");
        // a drag of the second row onto the first, then a swipe of the first away
        sheet.getAdapter().onItemMove(1, 0);
        // After the move the queue starts with song 1 and then song 0, and dismissing row 0
        // removes song 1. The rows left are song 0 followed by songs 2 to 5.
        sheet.getAdapter().onItemDismiss(0);
        RecyclerView list = sheet.getDialog().findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.queue_song_title)).getText().toString());
        List<String> expected = titles(songs.subList(2, 6));
        expected.add(0, songs.get(0).title);
        assertEquals(expected, shown);
        // The same list must already be in the database, so each edit is written straight through
        // to the stored queue.
        assertEquals(expected, titles(app.getDatabaseHelper().getQueue()));

        menuItem(sheet, 1);
        AlertDialog save = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG")).getDialog();
        ((EditText) save.findViewById(R.id.edit_text_playlist)).setText("Stored");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        assertEquals(expected, titles(MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(MusicUtils.idForPlaylist(app, "Stored")))));

        menuItem(sheet, 0);
        assertTrue(app.getDatabaseHelper().getQueue().isEmpty());
        // Clearing the stored queue also sets the saved song position back to 0.
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouriteOnAndOffShowsInFavourites() {
        View heart = page().getView().findViewById(R.id.favorite_song);
        // The heart reacts to touch events, so it is touched rather than clicked. The first touch
        // must put song 1 at the head of the "-2" playlist, and the second must empty it.
        touch(heart);
        assertEquals(songs.get(1).title, MediaStoreQueries.querySongs("PLAYLISTS", "-2").get(0).title);
        touch(heart);
        assertTrue(MediaStoreQueries.querySongs("PLAYLISTS", "-2").isEmpty());
    }

    private Fragment page() {
        NotScrollViewPager pager = activity.findViewById(R.id.now_pager);
        // instantiateItem is asked for the current item, which gives the fragment shown on the
        // visible page.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // The icon is identified by the resource id its drawable was created from, so the tests
        // can compare it with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        advance(0);
    }

    private void tap(int id) {
        touch(activity.findViewById(id));
    }

    // The controls act on a touch's down and up, and the service takes their commands.
    private void touch(View view) {
        // Both events share the current uptime, so the gesture is timed like a quick tap at the
        // point (1, 1).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Services.run();
    }

    private static void drag(View view, float at) {
        long t = SystemClock.uptimeMillis();
        // The x coordinate is the given fraction of the view's width, so 0.25 on a 400 px bar
        // touches at 100 px.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * at, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() * at, 1, 0));
    }

    // The sheet's overflow: its menu items in order (clear, save).
    private static void menuItem(QueueBottomSheet sheet, int position) {
        sheet.getDialog().findViewById(R.id.image_button_overflow).performClick();
        advance(0);
        View popup = shadowOf(sheet.getActivity().getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content view may be the ListView itself or a container around it, so both
        // cases are handled.
        ListView items = popup instanceof ListView ? (ListView) popup : find((ViewGroup) popup, ListView.class);
        items.performItemClick(null, position, position);
        advance(0);
    }

    private static <T> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The search goes depth first in child order and returns the first match. It returns
            // null when no descendant is of the type.
            T found = type.isInstance(child) ? type.cast(child) : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static void advance(long ms) {
        // Duration.ofMillis(0) is allowed, and it only runs the tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> titles(List<Song> list) {
        List<String> titles = new ArrayList<>();
        for (Song song : list) titles.add(song.title);
        return titles;
    }
}
