/*
 * Shows a dialog that asks for a playlist name, creates a MediaStore playlist with that name or
 * empties the existing one, and fills it. onCreateDialog builds the view and reads the
 * "PLAYLIST_IDS" argument, and onResume fetches the positive button and disables it. The text
 * watcher then enables the button and switches its label between create and overwrite, depending
 * on whether idForPlaylist already finds the name. On save, savePlaylist writes the playlist and
 * broadcasts "UPDATE_PLAYLIST". onSaveClicked then looks the id up again, adds the constructor's
 * songs and opens ActivityCommon on that playlist.
 */
package com.welvirel.tl.ss.music.createplaylist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.MusicUtils;

import java.util.ArrayList;

public class CreatePlaylistDialog extends DialogFragment {
    private AlertDialog.Builder builder;
    /**
     * Track ids to add in savePlaylist; stays null when the dialog has no arguments.
     */
    private long[] trackIds;
    private EditText nameInput;
    private Button saveButton;
    /**
     * Used only inside findPlaylistId, which closes it and sets it back to null before returning.
     */
    private Cursor cursor;
    private TextWatcher nameWatcher = new TextWatcher() {

        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String name = nameInput.getText().toString();
            // The typeface is set again on every text change, as well as once in onCreateDialog.
            nameInput.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Book-Font"));
            // saveButton is assigned only in onResume, so text changes before that point are ignored
            // here.
            if (saveButton == null) {
                return;
            } else if (name.trim().length() == 0) {
                saveButton.setEnabled(false);
            } else {

                saveButton.setEnabled(true);
                // If the lookup throws SecurityException, the button stays enabled and keeps
                // whatever label it had before.
                try {
                    // A non-negative id means a playlist with this exact name exists, so saving
                    // will empty and reuse it.
                    if (MusicUtils.idForPlaylist(getActivity().getApplicationContext(), name) >= 0) {
                        saveButton.setText(R.string.overwrite);
                    } else {
                        saveButton.setText(R.string.create_playlist);
                    }
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * context and songs are set only by the two-argument constructor; with the no-argument one
     * both stay null, and onSaveClicked then skips adding songs.
     */
    private Context context;
    ArrayList<Song> songs;

    public CreatePlaylistDialog() {

    }

    @SuppressLint("ValidFragment")
    public CreatePlaylistDialog(Context context, ArrayList<Song> songs) {
        this.context = context;
        this.songs = songs;
    }


    /**
     * Deletes every member row of the playlist (no selection is given) but leaves the playlist row
     * itself.
     */
    private void clearPlaylist(Context context, int playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(uri, null, null);
    }


    // Returns -1 when no playlist with the given name exists
    private long findPlaylistId(String playlistName) {
        try {
            // _ID appears twice, so index 1 is _ID and index 2 is NAME, which are the two columns
            // the Playlist is built from below.
            String[] projection = {
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists.DATA
            };

            ContentResolver contentResolver = context.getContentResolver();
            Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            // Results are sorted by name and compared exactly, as idForPlaylist matches the name
            // that savePlaylist wrote.
            cursor = contentResolver.query(playlistsUri, projection, null, null, MediaStore.Audio.Playlists.NAME);

            // An empty or null result skips the loop and falls through to -1.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Playlist playlist = new Playlist(cursor.getLong(1), cursor.getString(2));
                    if (playlist.name.equals(playlistName)) {
                        return playlist.id;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on the early return from inside the loop too, so the cursor is closed in every
            // path.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return -1;
    }

    /**
     * savePlaylist must run first so the playlist already exists when findPlaylistId looks it up
     * by name. When saving fails or finds no playlist, no songs are added and nothing opens.
     */
    private void onSaveClicked(DialogInterface dialogInterface, int i) {
        if (savePlaylist() && songs != null) {
            // The name is read again from the input rather than passed in from savePlaylist.
            long playlistId = findPlaylistId(nameInput.getText().toString());
            if (playlistId < 0) return;
            MusicUtils.addSongsToPlaylist(getContext(), playlistId, songs);
            Intent intent = new Intent(getContext(), ActivityCommon.class);
            // NEW_TASK is set because the intent is started from the fragment's context instead of
            // via startActivity on the fragment.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("TITLE_FRAGMENT", nameInput.getText().toString());
            intent.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
            // The playlist id travels as a string extra, alongside the name as the title.
            intent.putExtra("ADAPTER_VALUE", String.valueOf(playlistId));
            getContext().startActivity(intent);
            // The hosting activity is closed once the new screen has been started.
            getActivity().finish();
        }
    }

    private void onCancelClicked(DialogInterface dialog, int id) {
        dismiss();
    }


    /**
     * The name is not trimmed here. Whitespace-only names cannot arrive through the save button,
     * because the watcher keeps it disabled for them. Returns false when saving threw.
     */
    private boolean savePlaylist() {
        try {

            // The service is asked to refresh its list data before the name is checked, even when
            // the name turns out to be empty.
            Intent service = new Intent(getContext(), MainService.class);
            service.setAction("UPDATE_LIST_DATA");
            getContext().startService(service);

            String playlistName = nameInput.getText().toString();
            // An empty name writes nothing, yet savePlaylist still returns true.
            if (playlistName.length() > 0) {
                ContentResolver resolver = getContext().getContentResolver();
                int id = MusicUtils.idForPlaylist(getContext(), playlistName);
                Uri uri;
                // An existing playlist with the same name is emptied and reused
                if (id >= 0) {
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
                    clearPlaylist(getContext(), id);
                } else {
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.Audio.Playlists.NAME, playlistName);
                    // insert returns the new row's URI, whose last path segment is the playlist id
                    // used below.
                    uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                }
                // trackIds comes from the "PLAYLIST_IDS" argument. When it is null, no tracks are
                // added, no toast is shown and dismiss is not called here.
                if (trackIds != null) {
                    // If insert returned null, this line throws, and the catch below makes
                    // savePlaylist return false.
                    MusicUtils.addTracksToPlaylist(getContext(), trackIds, Integer.valueOf(uri.getLastPathSegment()));
                    int size = trackIds.length;
                    // size picks the plural form, so three tracks give the three-track label
                    // followed by a space and the added-to-playlist text.
                    String displayString = MusicUtils.makeLabel(getContext(), R.plurals.Ntracks, size) + " " + getContext().getString(R.string.added_to_playlist);
                    Toast.makeText(getActivity(), displayString, Toast.LENGTH_SHORT).show();
                    dismiss();
                }

                Intent intent = new Intent();
                intent.setAction("UPDATE_PLAYLIST");
                // Sent for every non-empty name, whether or not any tracks were added.
                getActivity().sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Dialog dialog = getDialog();
        // Resizes the window so the keyboard does not cover the name field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AlertDialog dialog = (AlertDialog) getDialog();
        // The positive button exists only once the dialog is shown. It is disabled again on every
        // resume, even when the field already holds text, until the next text change.
        saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setEnabled(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        builder = new AlertDialog.Builder(getActivity());

        // Without arguments, trackIds keeps its earlier value, which is null on a fresh dialog.
        if (getArguments() != null)
            trackIds = getArguments().getLongArray("PLAYLIST_IDS");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated without a parent because the AlertDialog hosts it through setView.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.create_playlist, null);
        nameInput = view.findViewById(R.id.edit_text_playlist);
        nameInput.addTextChangedListener(nameWatcher);
        nameInput.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.black));
        nameInput.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Book-Font"));
        nameInput.setHint(R.string.new_playlist_name);
        builder.setView(view);
        builder.setTitle(R.string.create_playlist);
        builder.setPositiveButton(R.string.save, (dialogInterface, i) -> onSaveClicked(dialogInterface, i));
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> onCancelClicked(dialog, id));
        return builder.create();
    }

}
