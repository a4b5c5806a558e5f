/*
 * Asks for confirmation and, on OK, deletes every row of the app database's RecentlyPlayedTable,
 * shows a toast and closes. Cancel only closes.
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

public class ClearRecentlyPlayedDialog extends DialogFragment {

    private Common app;

    private void clearRecentlyPlayed(DialogInterface dialog, int which) {
        // A null where clause with null arguments makes delete remove all rows, not a selection.
        app.getDatabaseHelper().getWritableDatabase().delete("RecentlyPlayedTable", null, null);
        Toast.makeText(getActivity(), R.string.recently_played_cleared, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // app is assigned here, before any button can be pressed, so clearRecentlyPlayed finds it
        // set when OK runs.
        app = (Common) getActivity().getApplicationContext();
        builder.setTitle(R.string.clear_recently_played);
        builder.setMessage(R.string.clear_recently_played_long);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.ok, (dialog, which) -> clearRecentlyPlayed(dialog,which));
        return builder.create();
    }
}
