/*
 * Renames a MediaStore audio playlist whose id the caller passes in the arguments under
 * PLAYLIST_ID. onCreateDialog looks up the current name, prefills the text field with it and keeps
 * it as originalName. Each text change runs updateConfirmButton, which disables the positive
 * button for blank input and relabels it when another playlist already has the typed name.
 * Confirming writes the new NAME through the content resolver, shows a toast and asks the optional
 * PlaylistFragment to refresh.
 */
package com.welvirel.tl.ss.music.createplaylist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;

public class RenamePlaylistDialog extends DialogFragment {

    private Long playlistId;
    private Common app;
    private String originalName;
    private EditText nameField;
    /**
     * Only the PlaylistFragment constructor sets this; renamePlaylist refreshes it only when it is
     * present.
     */
    PlaylistFragment playlistFragment;
    public RenamePlaylistDialog() {
    }

    @SuppressLint("ValidFragment")
    public RenamePlaylistDialog(PlaylistFragment playList) {
        this.playlistFragment = playList;
    }

    private void renamePlaylist(DialogInterface dialog, int which) {
        String newPlaylistName = nameField.getText().toString();
        // An empty field returns without writing and without an explicit dismiss.
        if (newPlaylistName != null && newPlaylistName.length() > 0) {
            ContentResolver resolver = getActivity().getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, newPlaylistName);
            // The update is limited to the row whose _ID equals playlistId, passed as a string
            // selection argument.
            resolver.update(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Playlists._ID + "=?",
                    new String[]{Long.valueOf(playlistId).toString()});
            Toast.makeText(getActivity(), R.string.play_list_renamed, Toast.LENGTH_SHORT).show();
            if (playlistFragment != null) {
                playlistFragment.refreshPlaylists();
            }
            dialog.dismiss();
        }
    }

    // returns the name of the playlist with the given _ID
    private String getPlaylistName(long playlistId) {
        Cursor cursor = MusicUtils.query(app.getApplicationContext(), MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, MediaStore.Audio.Playlists._ID + "=?",
                new String[]{Long.valueOf(playlistId).toString()}, MediaStore.Audio.Playlists.NAME);
        // Stays null when the cursor is null or no playlist has this id; with several rows the
        // first in NAME order wins.
        String playlistName = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                playlistName = cursor.getString(0);
            }
            cursor.close();
        }
        return playlistName;
    }

    private void updateConfirmButton() {
        String name = nameField.getText().toString();
        // Whitespace-only text counts as blank here because it is trimmed before the length check.
        if (name.trim().length() == 0) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            // Example: with originalName "Road" and another playlist named "Gym", typing "Gym"
            // finds an id of at least 0 and a different name, so the label becomes overwrite;
            // typing "Road" finds its own id but equals originalName, so it stays rename.
            if (findPlaylistId(name) >= 0 && !originalName.equals(name)) {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.overwrite);
            } else {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.rename);
            }
        }
    }

    public int findPlaylistId(String playlistName) {
        // -1 means no playlist has exactly this name; otherwise the first match's _ID in NAME
        // order is returned.
        int playlistId = -1;
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{playlistName}, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                playlistId = cursor.getInt(0);
            }
            cursor.close();
        }
        return playlistId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // show the keyboard together with the dialog
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout;
        app = (Common) getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        layout = getActivity().getLayoutInflater().inflate(R.layout.create_playlist, null);

        nameField = layout.findViewById(R.id.edit_text_playlist);
        nameField.requestFocus();
        nameField.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Book-Font"));
        // The id is read from the arguments, so the caller must set PLAYLIST_ID before showing the
        // dialog.
        playlistId = getArguments().getLong("PLAYLIST_ID");
        originalName = getPlaylistName(playlistId);
        nameField.setText(originalName);
        // Puts the caret at the end of the name; originalName must be non-null here, so
        // PLAYLIST_ID has to match an existing playlist.
        nameField.setSelection(originalName.length());
        // The watcher is added after the prefill so that setText does not call updateConfirmButton
        // before the dialog and its buttons exist.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateConfirmButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        builder.setView(layout);
        builder.setTitle(R.string.rename_playlist);
        builder.setPositiveButton(R.string.rename, (dialog, which) -> renamePlaylist(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }
}
