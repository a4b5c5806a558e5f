/*
 * Asks for confirmation and, on OK, deletes every row of the app database's TopTracksTable, shows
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

public class ClearTopTracksDialog extends DialogFragment {

    private Common app;

    private void clearTopTracks(DialogInterface dialog, int which) {
        // A null where clause with null arguments makes delete remove all rows, not a selection.
        app.getDatabaseHelper().getWritableDatabase().delete(
                "TopTracksTable", null, null);
        Toast.makeText(getActivity(), R.string.top_played_list_cleared, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // app is assigned here, before any button can be pressed, so clearTopTracks finds it set
        // when OK runs.
        app = (Common) getActivity().getApplicationContext();
        builder.setTitle(R.string.clear_top_tracks);
        builder.setMessage(R.string.clear_top_played_long);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.ok, (dialog, which) -> clearTopTracks(dialog,which));
        return builder.create();
    }
}
