/*
 * Tests the equalizer screen as it is reached from the settings page of the main activity. It
 * covers preset selection, saving a custom preset, and how the saved effects are applied to a
 * playback session that starts later. setUp clears the Preferences and PlaylistManager singletons
 * and runs the artist scan, which seeds the presets before any test opens the screen. The effect
 * objects and the session id are kept in static fields of EqualizerActivity, and they are read by
 * reflection after the screen has closed.
 */
package com.welvirel.tl.ss.music.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.Services;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    private Common app;

    @Before
    public void setUp() {
        // Resetting both singletons makes them bind to the app installed below and not to one left
        // by an earlier test.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        app = (Common) Host.install();
        // the first launch's library scan seeds the presets
        MediaStoreQueries.scanArtists(null, app);
    }

    // Settings > Equalizer
    private EqualizerActivity open() {
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 6);
        Robolectric.buildActivity(SSmusicActivity.class).setup().get().findViewById(R.id.eq_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Opening settings can start other activities first, so started intents are taken one by
        // one until the EqualizerActivity intent appears.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(EqualizerActivity.class.getName()));
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return eq;
    }

    private static int[] bands(EqualizerActivity eq) {
        int[] ids = {R.id.eq_band1, R.id.eq_band2, R.id.eq_band3, R.id.eq_band4, R.id.eq_band5, R.id.eq_band6, R.id.eq_band7};
        int[] levels = new int[7];
        for (int i = 0; i < 7; i++) levels[i] = ((SeekBar) eq.findViewById(ids[i])).getProgress();
        return levels;
    }

    private static void choose(Spinner presets, String name) {
        for (int i = 0; i < presets.getCount(); i++) {
            // setSelection only queues the selection. The idle below lets the spinner's listener
            // run and move the band bars.
            if (name.equals(presets.getItemAtPosition(i))) presets.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingAPresetSetsTheBands() {
        EqualizerActivity eq = open();
        Spinner presets = eq.findViewById(R.id.eq_presets);
        choose(presets, "Rock");
        // The test pins the exact progress of all seven band bars for each preset, so any change
        // to how preset levels map to bar progress will fail here.
        assertEquals("[16, 18, 16, 17, 19, 20, 22]", java.util.Arrays.toString(bands(eq)));
        choose(presets, "Metal");
        assertEquals("[12, 16, 16, 16, 20, 24, 16]", java.util.Arrays.toString(bands(eq)));
    }

    @Test
    public void savedSettingReachesPlaybackStartedAfterTheScreenCloses() {
        EqualizerActivity eq = open();
        ((SwitchCompat) eq.findViewById(R.id.eq_switch)).setChecked(true);
        ((SeekBar) eq.findViewById(R.id.eq_bass)).setProgress(700);
        ((SeekBar) eq.findViewById(R.id.eq_virtualizer)).setProgress(300);
        save(eq, "Mine");
        // The screen is finished before playback starts, so the effects must come from stored
        // settings and static state, not from a live activity.
        eq.finish();
        // a song played from the Tracks page starts the service
        app.getPlaybackController().playSongAt(MediaStoreQueries.querySongs("SONGS", ""), 0);
        Services.run();
        // the chosen preset's effects sit on the new player's session
        assertEquals(app.getService().getMediaPlayer().getAudioSessionId(), (int) ReflectionHelpers.getStaticField(EqualizerActivity.class, "session"));
        assertTrue(((Equalizer) ReflectionHelpers.getStaticField(EqualizerActivity.class, "equalizer")).getEnabled());
        assertEquals(700, ((BassBoost) ReflectionHelpers.getStaticField(EqualizerActivity.class, "bassBoost")).getRoundedStrength());
        assertEquals(300, ((Virtualizer) ReflectionHelpers.getStaticField(EqualizerActivity.class, "virtualizer")).getRoundedStrength());
        Services.stopAll();
    }

    private static void save(EqualizerActivity eq, String name) {
        eq.findViewById(R.id.eq_save).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedPresetIsListedAfterARestart() {
        EqualizerActivity eq = open();
        ((SeekBar) eq.findViewById(R.id.eq_band1)).setProgress(30);
        save(eq, "Mine");
        eq.finish();

        // A second open builds a new activity, so the selected preset and the band level of 30
        // have to come back from storage.
        EqualizerActivity again = open();
        assertEquals("Mine", ((Spinner) again.findViewById(R.id.eq_presets)).getSelectedItem());
        assertEquals(30, bands(again)[0]);
    }
}
