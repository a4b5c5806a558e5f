package com.welvirel.tl.ss.music.createplaylist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.callbacks.DeleteCallback;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.tasks.DeleteTracksTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Confirms permanent deletion of a list of songs. setSongs must be called before the dialog is
 * built, because onCreateDialog reads the list's size.
 */
public class DeleteSongsDialog extends DialogFragment {

    private ArrayList<Song> songs;
    private DeleteCallback deleteCallback;

    private void onCancel(DialogInterface dialog, int which) {
        dismiss();
    }

    /**
     * The dialog closes before the task starts. The callback from setDeleteCallback is handed to the
     * task as its listener.
     */
    private void deleteFiles(DialogInterface dialog, int which) {
        dismiss();
        try {
            DeleteTracksTask deleteTracksTask = new DeleteTracksTask(getActivity());
            deleteTracksTask.setListener(deleteCallback);
            deleteTracksTask.execute(songs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }

    public void setDeleteCallback(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.these_files_will_be_deleted_permanently) + "\n \n");
        // Each entry shows the file name without its directories. For example, "/music/a.mp3"
        // appears as "a.mp3.".
        for (int i = 0; i < songs.size(); i++) {
            sb.append(new File(songs.get(i).path).getName() + ".\n");
        }
        builder.setMessage(sb);
        builder.setNegativeButton(R.string.no, (dialog, which) -> onCancel(dialog, which));
        builder.setPositiveButton(R.string.yes, (dialog, which) -> deleteFiles(dialog,which));
        return builder.create();
    }
}
