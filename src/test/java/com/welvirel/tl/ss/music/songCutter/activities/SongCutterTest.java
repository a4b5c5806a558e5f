/*
 * Covers the recorder and the audio file picker reached from the Settings page. Each is opened by
 * clicking its row, and the intent that click records starts the activity. Recording and saving
 * run on real background threads, joined through the activity's private recordThread and
 * saveThread fields. The main looper is idled before and after each join, so UI work posted by the
 * threads runs before the assertions. The tests check the written file, its media store row, the
 * default ringtone, the validation toasts, and that cancelling writes nothing.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.query.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.Host;
import host.Microphone;

@RunWith(RobolectricTestRunner.class)
public class SongCutterTest {

    private Application app;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        app = Host.install();
        // Every test switches the host microphone on before any recording starts.
        Microphone.on();
    }

    /** Clicks a row of the Settings page and starts the activity it asks for. */
    private <T extends android.app.Activity> T fromSettings(int row, Class<T> type) {
        // Page 6 is saved as the last page used, so the main activity opens on the page holding
        // the row ids passed in.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 6);
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        main.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only records a started intent. The test checks the target class and then
        // builds that activity from the intent itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private RecordActivity record(boolean stop) throws Exception {
        RecordActivity activity = fromSettings(R.id.record_layout, RecordActivity.class);
        activity.findViewById(R.id.btn_record).performClick();
        // The real sleep lets the recording thread capture about a second of input, and idleFor
        // moves the looper clock by the same second.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The recording dialog's positive button stops and keeps the recording; the negative one
        // discards it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(stop ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Thread) ReflectionHelpers.getField(activity, "recordThread")).join();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void save(RecordActivity activity, int type, String name) throws Exception {
        // type is the view id of the audio type choice, R.id.textM for music and R.id.textR for
        // ringtone in these tests.
        activity.findViewById(type).performClick();
        ((EditText) activity.findViewById(R.id.name_audio)).setText(name);
        activity.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Thread) ReflectionHelpers.getField(activity, "saveThread")).join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheAudioFilesAndFiltersThem() {
        RingdroidSelectActivity select = fromSettings(R.id.songcut_layout, RingdroidSelectActivity.class);
        RecyclerView list = select.findViewById(R.id.ringdroid_list);
        // The picker lists 6 audio files, and the query "Morning" narrows them to 1.
        assertEquals(6, list.getAdapter().getItemCount());

        ((SearchView) select.findViewById(R.id.ringdroid_search)).setQuery("Morning", false);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void recordsAndSavesAsMusic() throws Exception {
        RecordActivity activity = record(true);
        save(activity, R.id.textM, "My Take");

        // The name "My Take" is saved as MyTake.wav under media/audio/music, without the space.
        File file = new File(Environment.getExternalStorageDirectory(), "media/audio/music/MyTake.wav");
        assertTrue(file.length() > 44100);
        try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{Media.DATA, Media.IS_MUSIC},
                Media.TITLE + "=?", new String[]{"My Take"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getPath(), c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesARingtoneAndMakesItTheDefault() throws Exception {
        RecordActivity activity = record(true);
        save(activity, R.id.textR, "Bell");

        // The make-default button in the dialog shown after saving sets the saved Uri as the
        // default ringtone. It is also returned as the activity's result data.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uri saved = shadowOf(activity).getResultIntent().getData();
        assertEquals(saved, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor c = app.getContentResolver().query(saved, new String[]{Media.TITLE, Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Bell", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savingNeedsANameAndAType() {
        RecordActivity activity = fromSettings(R.id.record_layout, RecordActivity.class);
        // With no name the save is refused with a toast. With a name but no type a second toast
        // follows, and no media/audio folder is created.
        activity.findViewById(R.id.button_save).performClick();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.name_audio)).setText("Untyped");
        activity.findViewById(R.id.button_save).performClick();
        assertEquals("Please choose type audio", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "media/audio").exists());
    }

    @Test
    public void cancelDiscardsTheRecording() throws Exception {
        RecordActivity activity = record(false);
        assertTrue(activity.isFinishing());
        // Discarding finishes the activity without creating the media/audio folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "media/audio").exists());
    }

    @Test
    public void backOnTheRecordingDialogEndsTheRecording() throws Exception {
        RecordActivity activity = fromSettings(R.id.record_layout, RecordActivity.class);
        activity.findViewById(R.id.btn_record).performClick();
        // Cancelling the dialog acts as back. The five-second join limit makes a thread that keeps
        // recording fail the test instead of hanging it.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Thread recording = ReflectionHelpers.getField(activity, "recordThread");
        recording.join(5000);
        assertFalse(recording.isAlive());
    }
}
