package com.welvirel.tl.ss.music.createplaylist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import b.m.a.c_2;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;

/**
 * Confirmation before every favorite is removed at once.
 */
public class UnfavoriteDialog extends c_2 {

    private Common app;

    /**
     * A null where clause deletes every row of FavoritesTable. The toast appears whether or not
     * any rows existed.
     */
    private void clearFavorites(DialogInterface dialog, int which) {
        app.getDatabaseHelper().getWritableDatabase().delete("FavoritesTable", null, null);
        Toast.makeText(h(), R.string.all_favorites_song_removed_from_playlist, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
    @Override
    public Dialog y1(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(h());
        app = (Common) h().getApplicationContext();
        builder.setTitle(R.string.unfavorite);
        builder.setMessage(R.string.unfavorite_long);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.ok, (dialog, which) -> clearFavorites(dialog,which));
        return builder.create();
    }
}
