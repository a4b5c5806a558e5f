/*
 * Uses jaudiotagger to load the first value of six tag fields of the file at SONG_PATH into text
 * fields. On save it writes them back to the file and then to the matching MediaStore row. KEYS,
 * COLUMNS and fields share one index order, so an entry changed in one array must change in all
 * three. Saving outside primary external storage needs a persisted URI grant. Without one a
 * PermissionDialog is shown, and its result with request code 29 takes the grant and calls save
 * again.
 */
package com.welvirel.tl.ss.music.tagEditor;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.createplaylist.PermissionDialog;
import com.welvirel.tl.ss.music.query.MusicUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.File;

/**
 * Edits the title, artist, album, genre, year and track number of one file (extras SONG_PATH and
 * ALBUM_ID), in the file's tag and in MediaStore.
 */
public class Id3TagEditorActivity extends AppCompatActivity {

    private static final FieldKey[] KEYS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE,
            FieldKey.YEAR, FieldKey.TRACK};
    // MediaStore keeps the genre apart from the song row
    private static final String[] COLUMNS = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, null, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK};

    private final EditText[] fields = new EditText[6];
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Edit tags");
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        path = getIntent().getStringExtra("SONG_PATH");
        // Album art loads by ALBUM_ID, which defaults to 0, with def4 shown while loading.
        Picasso.get().load(MusicUtils.getAlbumArtUri(getIntent().getLongExtra("ALBUM_ID", 0)))
                .placeholder(R.drawable.def4).into((ImageView) findViewById(R.id.tag_art));
        int[] ids = {R.id.tag_title, R.id.tag_artist, R.id.tag_album, R.id.tag_genre, R.id.tag_year, R.id.tag_track};
        for (int i = 0; i < 6; i++) {
            fields[i] = findViewById(ids[i]);
        }
        try {
            // If reading fails the fields stay empty and the error is only logged; saving is still
            // possible.
            Tag tag = AudioFileIO.read(new File(path)).getTagOrCreateAndSetDefault();
            for (int i = 0; i < 6; i++) {
                fields[i].setText(tag.getFirst(KEYS[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.tag_save).setOnClickListener(view -> save());
    }

    private void save() {
        // the lists show no song with an empty title
        if (fields[0].getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }
        // The check passes for any persisted grant the app holds.
        if (!path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                && getContentResolver().getPersistedUriPermissions().isEmpty()) {
            new PermissionDialog(this).show(getSupportFragmentManager(), "PermissionDialog");
            return;
        }
        ContentValues values = new ContentValues();
        try {
            // a WAV file keeps the tags it has: a new empty ID3 chunk would hide its INFO tags
            TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_EXISTING_AND_ACTIVE);
            AudioFile audioFile = AudioFileIO.read(new File(path));
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            for (int i = 0; i < 6; i++) {
                String text = fields[i].getText().toString().trim();
                if (text.isEmpty()) {
                    // An emptied field is removed from the tag and adds nothing to values, so its
                    // MediaStore column keeps its value; genre never reaches MediaStore.
                    tag.deleteField(KEYS[i]);
                } else {
                    tag.setField(KEYS[i], text);
                    if (COLUMNS[i] != null) values.put(COLUMNS[i], text);
                }
            }
            // commit writes the file; on any failure the error toast shows and MediaStore is not
            // touched.
            audioFile.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.write_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The row is matched by its DATA path, the same path the tag was written to.
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path});
        // Broadcasts the UPDATE_TAG action, and RESULT_OK tells the caller that the tags changed.
        sendBroadcast(new Intent("UPDATE_TAG"));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the storage tree the PermissionDialog asked for
        if (requestCode == 29 && resultCode == RESULT_OK) {
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            save();
        }
    }
}
