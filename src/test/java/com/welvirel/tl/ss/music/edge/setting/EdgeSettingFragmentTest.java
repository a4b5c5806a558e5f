/*
 * Drives the edge panel feature end to end, starting from its settings page inside the main
 * activity. Each test flips a switch or opens a row there and lets the started services run. It
 * then inspects the overlay windows, the static views that MainService exposes, the stored
 * preferences, or the playback service. openSettings builds the activity with overlay permission
 * granted and async tasks run inline, then picks the EdgeSettingFragment out of the fragment
 * manager. The helpers chain the steps together: openPanel enables the edge and expands the panel,
 * playRow starts a song from a tab, and player and shownTitle read the result. stopServices ends
 * every started service after each test, so no MainService views carry over between tests.
 */
package com.welvirel.tl.ss.music.edge.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.scanMusic.ScanMusicLibrary;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

import host.Host;
import host.Services;

@RunWith(RobolectricTestRunner.class)
public class EdgeSettingFragmentTest {
    private Application app;
    private ActivityController<SSmusicActivity> main;
    private EdgeSettingFragment settings;

    @Before
    public void openSettings() {
        app = Host.install();
        // Overlay windows need the draw-over-other-apps permission, so it is granted here before
        // the edge service might check for it.
        ShadowSettings.setCanDrawOverlays(true);
        // Paused AsyncTasks would otherwise wait for the looper to be stepped. Running them inline
        // means their results are ready as soon as the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The page index is stored before the activity is set up, so it is already in place when
        // the activity first builds its pages.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 6);
        main = Robolectric.buildActivity(SSmusicActivity.class).setup();
        Services.run();
        // settings stays null if no EdgeSettingFragment is among the added fragments, and then
        // every test fails on its first use of it.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof EdgeSettingFragment) settings = (EdgeSettingFragment) f;
    }

    @After
    public void stopServices() {
        Services.stopAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow window manager records the views that were added as windows. Tests check overlay
     * presence by testing whether this list contains a view.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
    }

    /**
     * Both events carry the same down time and the point (1, 1), inside any laid-out view. This
     * sends a real touch sequence instead of calling performClick.
     */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * The panel is expanded by clicking the handle root view. The idle lets the expand work posted
     * on the main looper finish before expandedLayout is returned.
     */
    private View openPanel() {
        settings.edgeSwitch.performClick();
        Services.run();
        MainService.edgeRootView.performClick();
        idle();
        return MainService.expandedLayout;
    }

    /**
     * This needs the tab's RecyclerView to be laid out already. Otherwise position 0 has no view
     * holder and the lookup throws.
     */
    private void playRow(View panel, int tab) {
        RecyclerView list = panel.findViewById(tab).findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Services.run();
    }

    private MusicService player() {
        return ((Common) app).getService();
    }

    private String shownTitle(View panel) {
        return ((TextView) panel.findViewById(R.id.text_song_sv)).getText().toString();
    }

    @Test
    public void edgeOnAddsTheHandleWindow() {
        settings.edgeSwitch.performClick();
        Services.run();
        // The edge switch stores its state under "SERVICE_ON" as the string "true", not as a
        // boolean.
        assertEquals("true", PrefsHelper.getString(app, "SERVICE_ON"));
        assertTrue(windows().contains(MainService.edgeRootView));
    }

    @Test
    public void edgeOffRemovesTheWindows() {
        settings.edgeSwitch.performClick();
        Services.run();
        View handle = MainService.edgeRootView;
        settings.edgeSwitch.performClick();
        Services.run();
        // The handle is captured before the second click because edgeRootView is set to null once
        // the edge is turned off, as the next line asserts.
        assertFalse(windows().contains(handle));
        assertNull(MainService.edgeRootView);
    }

    @Test
    public void recreatedSettingsListenOnce() {
        main.recreate();
        int listening = 0;
        // Receivers are counted after the activity is recreated. A count of exactly one means the
        // settings page that was replaced no longer listens for the update action.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction("ACTION_UPDATE_SETTING_UI")) listening++;
        assertEquals(1, listening);
    }

    @Test
    public void panelPlaysFromSongsTabAndShowsTheSong() {
        View panel = openPanel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        playRow(panel, R.id.song_tab);
        assertTrue(player().isPlaying());
        assertEquals(player().getCurrentSong().title, shownTitle(panel));
    }

    @Test
    public void swipeDownOnLabelClosesPanel() {
        View panel = openPanel();
        // The clock is moved a full second before and after the gesture, so that timed work on the
        // main looper runs before the swipe is sent and before the result is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] at = new int[2];
        panel.findViewById(R.id.swipe_down_layout).getLocationInWindow(at);
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        // The up event lands 150 px below the down point and 10 ms later, which makes a downward
        // drag that starts 5 px inside the label.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 155, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, MainService.edgeHandle.getVisibility());
    }

    @Test
    public void playPauseAndNextFromPanel() {
        View panel = openPanel();
        playRow(panel, R.id.song_tab);
        tap(panel.findViewById(R.id.image_playpause_sv));
        Services.run();
        assertFalse(player().isPlaying());
        tap(panel.findViewById(R.id.image_next_sv));
        Services.run();
        // The first row was played at index 0, so next is expected to move the player to index 1,
        // and the panel title must follow.
        assertEquals(1, player().getCurrentSongIndex());
        assertEquals(player().getCurrentSong().title, shownTitle(panel));
    }

    @Test
    public void panelPlaysFromArtistsAndPlaylistsTabs() {
        ContentValues list = new ContentValues();
        list.put(MediaStore.Audio.Playlists.NAME, "Road");
        // The new playlist's id is the last path segment of the URI that the insert returns.
        long id = Long.parseLong(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list).getLastPathSegment());
        MusicUtils.addTracksToPlaylist(app, new long[]{6}, id);
        // Adding tracks causes a ScanMusicLibrary activity to be started. It is built from that
        // intent so its scan picks up the new playlist before the panel is opened.
        Robolectric.buildActivity(ScanMusicLibrary.class, shadowOf(app).getNextStartedActivity()).setup();
        Services.run();
        View panel = openPanel();
        tap(panel.findViewById(R.id.id_artist_sv));
        idle();
        playRow(panel, R.id.artist_tab);
        assertEquals("Aria Fields", player().getCurrentSong().artist);
        tap(panel.findViewById(R.id.id_playlist_sv));
        idle();
        playRow(panel, R.id.playlist_tab);
        // The playlist holds only track 6, so playing its first row gives song 6 and a queue of
        // size 1.
        assertEquals(6, player().getCurrentSong().id);
        assertEquals(1, player().getQueue().size());
    }

    @Test
    public void songTappedBeforeTheListReloadsIsPlayed() {
        View panel = openPanel();
        RecyclerView list = panel.findViewById(R.id.song_tab).findViewById(R.id.recyclerView);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // The title is read from the row before the click, so the check below compares against the
        // song that was actually tapped and not against whatever fills position 1 after the
        // reload.
        String tapped = ((TextView) row.findViewById(R.id.listViewTitleText)).getText().toString();
        row.performClick();
        // the panel's lists reload, in another order, before the player has started
        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_TYPE, " DESC");
        app.sendBroadcast(new Intent("UPDATE_PLAYLIST"));
        idle();
        Services.run();
        // Services.run comes after the broadcast and idle, so the player starts only once the list
        // has been reordered.
        assertEquals(tapped, player().getCurrentSong().title);
    }

    @Test
    public void customiseMovesHandleLeftAndChangesWidthAndColour() {
        settings.edgeSwitch.performClick();
        Services.run();
        settings.getView().findViewById(R.id.edge_setting_layout).performClick();
        // Clicking the customise row starts EdgeCustomSetting. It is built from the started intent
        // so it gets the same extras.
        EdgeCustomSetting custom = Robolectric.buildActivity(EdgeCustomSetting.class, shadowOf(app).getNextStartedActivity()).setup().get();
        custom.findViewById(R.id.set_left).performClick();
        Services.run();
        assertEquals(Gravity.TOP | Gravity.START, MainService.edgeLayoutParams.gravity);
        SeekBar width = custom.findViewById(R.id.set_width);
        // The activity is called as the listener around setProgress, which acts out a full drag.
        // The width checks rely on work done when tracking stops.
        custom.onStartTrackingTouch(width);
        width.setProgress(100);
        custom.onStopTrackingTouch(width);
        // In this setup a progress of 100 is expected to give a stored width of 13. The handle's
        // window width is then expected to equal 13 dp converted to pixels.
        assertEquals(PrefsHelper.getInt(app, "SET_EDGE_WIDTH"), 13);
        assertEquals(ImageUtils.dpToPx(app, 13f), MainService.edgeLayoutParams.width);
        ((com.welvirel.music.edge.model.ColorSeekBar) custom.findViewById(R.id.colorSlider)).setColorBarPosition(20);
        int color = PrefsHelper.getInt(app, "SET_EDGE_COLOR");
        assertEquals(color, ((GradientDrawable) MainService.edgeViews.primaryBar.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void colourPickedWhileEdgeOffIsKept() {
        // The activity is built with no intent while the edge is still off, so the colour is
        // stored with no MainService views present.
        EdgeCustomSetting custom = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();
        ((com.welvirel.music.edge.model.ColorSeekBar) custom.findViewById(R.id.colorSlider)).setColorBarPosition(20);
        // The slider position is stored as given, so 20 is read back unchanged.
        assertEquals(20, PrefsHelper.getInt(app, "SET_EDGE_COLOR_POS"));
        settings.edgeSwitch.performClick();
        Services.run();
        int color = PrefsHelper.getInt(app, "SET_EDGE_COLOR");
        // Turning the edge on afterwards must paint the primary bar with the stored colour, not
        // with a default.
        assertEquals(color, ((GradientDrawable) MainService.edgeViews.primaryBar.getBackground()).getColor().getDefaultColor());
    }

    private AlertDialog sleepRow() {
        settings.getView().findViewById(R.id.sleep_layout).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void setSleepTimer(int minutes) {
        // The seek bar progress is taken as minutes; the 5 minutes used below become the 300
        // seconds that the next test checks.
        AlertDialog dialog = sleepRow();
        ((SeekBar) dialog.findViewById(R.id.seekbar_set_time_sleep)).setProgress(minutes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Services.run();
    }

    @Test
    public void sleepTimerPausesWhenItRunsOut() {
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
        playRow(openPanel(), R.id.song_tab);
        setSleepTimer(5);
        assertEquals(300, MainService.remainingPauseSeconds);
        // The activity is paused and stopped, so the countdown has to keep running with no visible
        // activity.
        main.pause().stop();
        // After 290 of the 300 seconds, playback must still be going. Another 30 seconds (320 in
        // total) passes the limit, and the player must have paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(player().isPlaying());
    }

    @Test
    public void sleepTimerCancelled() {
        setSleepTimer(5);
        // Opening the sleep row again while a timer is set and pressing its positive button is
        // expected to cancel the timer and bring the remaining seconds back to 0.
        sleepRow().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Services.run();
        assertEquals(0, MainService.remainingPauseSeconds);
    }

    @Test
    public void notificationToggleShowsAndRemovesIt() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        settings.notiSwitch.performClick();
        Services.run();
        // The notification switch posts and removes the notification with id 2.
        assertNotNull(shadowOf(manager).getNotification(2));
        settings.notiSwitch.performClick();
        Services.run();
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void fadeVolumeAndLockScreenSaved() {
        settings.edgeSwitch.performClick();
        Services.run();
        // Each pair holds a settings row and the switch inside the dialog that the row opens. Both
        // dialogs are confirmed with their switch turned on.
        for (int[] row : new int[][]{{R.id.fade_layout, R.id.button_fade_effect}, {R.id.lock_layout, R.id.button_lock_screen}}) {
            settings.getView().findViewById(row[0]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Switch) dialog.findViewById(row[1])).setChecked(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false));
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));
        // The edge was already on, so the two clicks turn it off and then on again. This rebuilds
        // both windows after the lock preference has been set.
        for (boolean lock : new boolean[]{true, false}) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, lock);
            settings.edgeSwitch.performClick();
            Services.run();
            settings.edgeSwitch.performClick();
            Services.run();
            // For each preference value, both the handle window and the expanded window must carry
            // FLAG_SHOW_WHEN_LOCKED exactly when the value is true.
            for (View window : new View[]{MainService.edgeRootView, MainService.expandedLayout})
                assertEquals(lock, (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        }
    }
}
