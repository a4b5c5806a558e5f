/*
 * Explains in seven text lines why storage access is needed and lets the user grant it. Yes starts
 * the system document-tree picker with request code 29 from the Activity or Fragment given to the
 * constructor, so that host's onActivityResult receives the chosen tree. No closes the dialog and
 * also finishes the hosting activity when it is an Id3TagEditorActivity.
 */
package com.welvirel.tl.ss.music.createplaylist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.tagEditor.Id3TagEditorActivity;

/**
 * Lint's ValidFragment check is silenced because both constructors take arguments.
 */
@SuppressLint("ValidFragment")
public class PermissionDialog extends DialogFragment {
    /**
     * Exactly one of these two fields is non-null, fixed by the constructor that was used.
     */
    private Fragment fragment;
    private Activity activity;

    public PermissionDialog(Activity activity) {
        this.activity = activity;
    }

    public PermissionDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Declining also finishes getActivity() when it is an Id3TagEditorActivity.
     */
    private void onCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (getActivity() instanceof Id3TagEditorActivity) getActivity().finish();
    }

    private void openDocumentTree(DialogInterface dialog, int which) {
        // lets the user pick a storage tree; the result comes back with request code 29
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // With the activity constructor, fragment is null and the activity starts the picker.
        // Otherwise startActivityForResult on the fragment is called with the same intent and code.
        if (fragment == null)
            activity.startActivityForResult(intent, 29);
        else
            fragment.startActivityForResult(intent, 29);

        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() must be non-null here; it supplies the builder's context, the inflater and
        // the context for font lookups.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout is inflated without a parent because the builder's setView attaches it to the
        // dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.ask_for_permission_dailog, null);

        TextView text_line_1 = view.findViewById(R.id.text_line_number_1);
        TextView text_line_2 = view.findViewById(R.id.text_line_number_2);
        TextView text_line_3 = view.findViewById(R.id.text_line_number_3);
        TextView text_line_4 = view.findViewById(R.id.text_line_number_4);
        TextView text_line_5 = view.findViewById(R.id.text_line_number_5);
        TextView text_line_6 = view.findViewById(R.id.text_line_number_6);
        TextView text_line_7 = view.findViewById(R.id.text_line_number_7);

        // Lines two and six get the bold face and the other five the condensed face, each looked
        // up through FontCache with the application context.
        text_line_1.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        text_line_2.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Bold-Font"));
        text_line_3.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        text_line_4.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        text_line_5.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        text_line_6.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Bold-Font"));
        text_line_7.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));

        builder.setView(view);
        builder.setTitle(R.string.grant_permission);
        builder.setNegativeButton(R.string.no, (dialog, which) -> onCancel(dialog, which));
        builder.setPositiveButton(R.string.yes, (dialog, which) -> openDocumentTree(dialog, which));
        return builder.create();
    }
}
