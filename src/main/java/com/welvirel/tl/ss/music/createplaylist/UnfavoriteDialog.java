/*
 * Asks for confirmation and, on OK, deletes every row of the app database's FavoritesTable, shows
 * a toast and closes. Cancel only closes.
 */
package com.welvirel.tl.ss.music.createplaylist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;

public class UnfavoriteDialog extends DialogFragment {

    private Common app;

    private void clearFavorites(DialogInterface dialog, int which) {
        // A null where clause with null arguments makes delete remove all rows, not a selection.
        app.getDatabaseHelper().getWritableDatabase().delete("FavoritesTable", null, null);
        Toast.makeText(getActivity(), R.string.all_favorites_song_removed_from_playlist, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // app is assigned here, before any button can be pressed, so clearFavorites finds it set
        // when OK runs.
        app = (Common) getActivity().getApplicationContext();
        builder.setTitle(R.string.unfavorite);
        builder.setMessage(R.string.unfavorite_long);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.ok, (dialog, which) -> clearFavorites(dialog,which));
        return builder.create();
    }
}
