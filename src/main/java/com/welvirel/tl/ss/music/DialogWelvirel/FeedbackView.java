/*
 * Inflates the feedback layout straight into this LinearLayout, so the dialog can show it as one
 * view with the fields as its children.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.widget.LinearLayout;

import com.welvirel.tl.ss.music.R;

/**
 * Content of the feedback dialog: the message (feedback_content) and the attach_log box.
 */
public class FeedbackView extends LinearLayout {
    public FeedbackView(Context context) {
        super(context);
        inflate(context, R.layout.feedback_view, this);
    }
}
