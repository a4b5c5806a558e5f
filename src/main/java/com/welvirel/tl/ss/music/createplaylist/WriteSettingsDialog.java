/*
 * Explains that setting a ringtone needs the modify-system-settings permission and, on OK, opens
 * the system screen where the user can grant it to this app. Cancel only closes.
 */
package com.welvirel.tl.ss.music.createplaylist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.ss.music.R;

public class WriteSettingsDialog extends DialogFragment {

    private void openWriteSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: URI opens the settings screen on this app's own entry rather than on the
        // full list.
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        getActivity().startActivity(intent);
        // The dialog closes right after the settings screen is launched and waits for no result.
        dismiss();
    }

    private void cancelDialog(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_ringtone);
        builder.setMessage(R.string.write_settings_desc);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> openWriteSettings(dialog,which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> cancelDialog(dialog,which));
        return builder.create();
    }
}
