/*
 * Shows a three-button dialog and reports which button was tapped through a Message supplied by
 * the caller. Every button runs choose, which stores the tapped view's id in arg1, sends the
 * Message to its target handler and closes the dialog.
 */
package com.welvirel.tl.ss.music.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.welvirel.tl.ss.music.R;

/**
 * Asks what to do with a saved ringtone. The clicked button's id goes back in response.arg1.
 */
public class ChoiceDialog extends Dialog {

    private final Message response;

    public ChoiceDialog(Context context, Message response) {
        super(context);
        this.response = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_dialog);
        findViewById(R.id.button_make_default).setOnClickListener(this::choose);
        findViewById(R.id.button_choose_contact).setOnClickListener(this::choose);
        findViewById(R.id.button_do_nothing).setOnClickListener(this::choose);
    }

    private void choose(View view) {
        response.arg1 = view.getId();
        response.sendToTarget();
        // The dialog closes right after sending, so a later tap cannot send the same Message a
        // second time.
        dismiss();
    }
}
