package com.welvirel.tl.ss.music.edge.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class EdgeSettingFragmentTest {
    private Application app;
    private ActivityController<SSmusicActivity> main;
    private EdgeSettingFragment settings;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void openSettings() throws Exception {
        app = Host.install();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 6);
        main = Robolectric.buildActivity(SSmusicActivity.class).setup();
        runServices();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof EdgeSettingFragment) settings = (EdgeSettingFragment) f;
    }

    @After
    public void stopServices() {
        for (String name : new ArrayList<>(running.keySet())) stop(name);
    }

    // Starts and stops the services the app asked for, as the system would.
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        for (int round = 0; round < 4; round++) {
            Intent i;
            while ((i = shadowOf(app).getNextStoppedService()) != null) stop(i.getComponent().getClassName());
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (!running.containsKey(name))
                    running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create());
                running.get(name).withIntent(i).startCommand(0, 1);
            }
            for (String name : new ArrayList<>(running.keySet()))
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) stop(name);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stop(String name) {
        if (running.containsKey(name)) running.remove(name).destroy();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
    }

    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private View openPanel() throws Exception {
        settings.edgeSwitch.performClick();
        runServices();
        MainService.edgeRootView.performClick();
        idle();
        return MainService.expandedLayout;
    }

    private void playRow(View panel, int tab) throws Exception {
        RecyclerView list = panel.findViewById(tab).findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
    }

    private MusicService player() {
        return ((Common) app).getService();
    }

    private String shownTitle(View panel) {
        return ((TextView) panel.findViewById(R.id.text_song_sv)).getText().toString();
    }

    @Test
    public void edgeOnAddsTheHandleWindow() throws Exception {
        settings.edgeSwitch.performClick();
        runServices();
        assertEquals("true", PrefsHelper.getString(app, "SERVICE_ON"));
        assertTrue(windows().contains(MainService.edgeRootView));
    }

    @Test
    public void edgeOffRemovesTheWindows() throws Exception {
        settings.edgeSwitch.performClick();
        runServices();
        View handle = MainService.edgeRootView;
        settings.edgeSwitch.performClick();
        runServices();
        assertFalse(windows().contains(handle));
        assertNull(MainService.edgeRootView);
    }

    @Test
    public void panelPlaysFromSongsTabAndShowsTheSong() throws Exception {
        View panel = openPanel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        playRow(panel, R.id.song_tab);
        assertTrue(player().isPlaying());
        assertEquals(player().getCurrentSong().title, shownTitle(panel));
    }

    @Test
    public void playPauseAndNextFromPanel() throws Exception {
        View panel = openPanel();
        playRow(panel, R.id.song_tab);
        tap(panel.findViewById(R.id.image_playpause_sv));
        runServices();
        assertFalse(player().isPlaying());
        tap(panel.findViewById(R.id.image_next_sv));
        runServices();
        assertEquals(1, player().getCurrentSongIndex());
        assertEquals(player().getCurrentSong().title, shownTitle(panel));
    }

    @Test
    public void panelPlaysFromArtistsAndPlaylistsTabs() throws Exception {
        ContentValues list = new ContentValues();
        list.put(MediaStore.Audio.Playlists.NAME, "Road");
        long id = Long.parseLong(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list).getLastPathSegment());
        MusicUtils.addTracksToPlaylist(app, new long[]{6}, id);
        Robolectric.buildActivity(ScanMusicLibrary.class, shadowOf(app).getNextStartedActivity()).setup();
        runServices();
        View panel = openPanel();
        tap(panel.findViewById(R.id.id_artist_sv));
        idle();
        playRow(panel, R.id.artist_tab);
        assertEquals("Aria Fields", player().getCurrentSong().artist);
        tap(panel.findViewById(R.id.id_playlist_sv));
        idle();
        playRow(panel, R.id.playlist_tab);
        assertEquals(6, player().getCurrentSong().id);
        assertEquals(1, player().getQueue().size());
    }

    @Test
    public void customiseMovesHandleLeftAndChangesWidthAndColour() throws Exception {
        settings.edgeSwitch.performClick();
        runServices();
        settings.getView().findViewById(R.id.edge_setting_layout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        EdgeCustomSetting custom = Robolectric.buildActivity(EdgeCustomSetting.class, open).setup().get();
        custom.findViewById(R.id.set_left).performClick();
        runServices();
        assertEquals(Gravity.TOP | Gravity.START, MainService.edgeLayoutParams.gravity);
        SeekBar width = custom.findViewById(R.id.set_width);
        custom.onStartTrackingTouch(width);
        width.setProgress(100);
        custom.onStopTrackingTouch(width);
        assertEquals(PrefsHelper.getInt(app, "SET_EDGE_WIDTH"), 13);
        assertEquals(ImageUtils.dpToPx(app, 13f), MainService.edgeLayoutParams.width);
        ((com.welvirel.music.edge.model.ColorSeekBar) custom.findViewById(R.id.colorSlider)).setColorBarPosition(20);
        int color = PrefsHelper.getInt(app, "SET_EDGE_COLOR");
        assertEquals(color, ((GradientDrawable) MainService.edgeViews.primaryBar.getBackground()).getColor().getDefaultColor());
    }

    private AlertDialog sleepRow() {
        settings.getView().findViewById(R.id.sleep_layout).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void setSleepTimer(int minutes) throws Exception {
        AlertDialog dialog = sleepRow();
        ((SeekBar) dialog.findViewById(R.id.seekbar_set_time_sleep)).setProgress(minutes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
    }

    @Test
    public void sleepTimerPausesWhenItRunsOut() throws Exception {
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
        playRow(openPanel(), R.id.song_tab);
        setSleepTimer(5);
        assertEquals(300, MainService.remainingPauseSeconds);
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(player().isPlaying());
    }

    @Test
    public void sleepTimerCancelled() throws Exception {
        setSleepTimer(5);
        sleepRow().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        assertEquals(0, MainService.remainingPauseSeconds);
    }

    @Test
    public void notificationToggleShowsAndRemovesIt() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        settings.notiSwitch.performClick();
        runServices();
        assertNotNull(shadowOf(manager).getNotification(2));
        settings.notiSwitch.performClick();
        runServices();
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void fadeVolumeAndLockScreenSaved() throws Exception {
        settings.edgeSwitch.performClick();
        runServices();
        for (int[] row : new int[][]{{R.id.fade_layout, R.id.button_fade_effect}, {R.id.lock_layout, R.id.button_lock_screen}}) {
            settings.getView().findViewById(row[0]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Switch) dialog.findViewById(row[1])).setChecked(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false));
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));
    }
}
