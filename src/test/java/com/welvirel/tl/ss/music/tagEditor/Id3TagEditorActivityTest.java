/*
 * Edits song tags the way a user does: long-press a row in Tracks, press the edit bar's tag
 * button, then open the editor from the intent that button started for a result. One test saves a
 * new title and artist, then checks both the audio file, read back with jaudiotagger, and the
 * refreshed Tracks rows. The other shows an empty title is refused with a toast and changes
 * nothing. setUp fills the database before the main activity starts and keeps the Tracks view for
 * row lookups.
 */
package com.welvirel.tl.ss.music.tagEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songlist.SongListFragment;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class Id3TagEditorActivityTest {

    private SSmusicActivity main;
    private View tracks;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        // AsyncTasks run inline on the calling thread, so their results exist by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A null progress listener is passed; the scan fills the database before the main activity
        // reads it.
        MediaStoreQueries.scanArtists(null, Host.install());
        main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        settle();
        // Keeps the view of the SongListFragment so rows can be found in it by their text.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SongListFragment) tracks = f.getView();
    }

    // Tracks: long-press the song, then the edit bar's tag button
    private Id3TagEditorActivity edit(String title) {
        row(tracks, title).performLongClick();
        settle();
        View button = main.findViewById(R.id.bot_edit_tag);
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same time and point stand in for a tap on the tag button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        // The editor is started for a result. Its intent carries SONG_PATH, which the save test
        // later reads the file from.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Id3TagEditorActivity.class, intent).setup().get();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Depth-first search for a TextView whose text equals the given text. It then climbs parents
     * to the view sitting directly in a RecyclerView and returns that row, or null if no TextView
     * matches.
     */
    private static View row(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), text);
            if (row != null) return row;
        }
        return null;
    }

    @Test
    public void savesTitleAndArtistToTheFileAndTracks() throws Exception {
        Id3TagEditorActivity editor = edit("Neon Rain");
        assertEquals("Aria Fields", ((EditText) editor.findViewById(R.id.tag_artist)).getText().toString());
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Neon Lights");
        ((EditText) editor.findViewById(R.id.tag_artist)).setText("June Hale");
        editor.findViewById(R.id.tag_save).performClick();
        settle();

        assertTrue(editor.isFinishing());
        // Both the new title and the new artist now appear in Tracks rows, so the list was
        // refreshed after the save.
        assertTrue(row(tracks, "Neon Lights") != null && row(tracks, "June Hale") != null);
        Tag tag = AudioFileIO.read(new File(editor.getIntent().getStringExtra("SONG_PATH"))).getTag();
        assertEquals("Neon Lights", tag.getFirst(FieldKey.TITLE));
        assertEquals("June Hale", tag.getFirst(FieldKey.ARTIST));
    }

    @Test
    public void emptyTitleIsNotSaved() {
        Id3TagEditorActivity editor = edit("Night Drive");
        ((EditText) editor.findViewById(R.id.tag_title)).setText("");
        editor.findViewById(R.id.tag_save).performClick();
        settle();

        // The editor stays open, shows the title toast, and the old title is still listed in
        // Tracks.
        assertFalse(editor.isFinishing());
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        assertTrue(row(tracks, "Night Drive") != null);
    }
}
