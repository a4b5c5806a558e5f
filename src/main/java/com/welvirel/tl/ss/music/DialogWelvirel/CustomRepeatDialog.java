/*
 * Lets the user choose a repeat mode (one track, all, or an A–B range of the current track) and a
 * repeat count, saves them to Preferences and asks MusicService to apply them. onCreateDialog
 * builds the AlertDialog and swaps a placeholder SeekBar for a RangeSeekBar spanning 0 to the
 * track's duration. Drags reach rangeStart and rangeEnd through updateRangeLabels, and
 * onRepeatConfirmed reads those fields when the Repeat button is pressed. The service held by
 * Common must exist when the dialog is created, because its media player supplies the duration
 * and, in mode 3, the saved bounds.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.Views.RangeSeekBar;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;

public class CustomRepeatDialog extends DialogFragment implements View.OnClickListener {

    private Common app;

    /**
     * Only one of the three is meant to be checked; onClick enforces that by clearing the other
     * two on each row tap.
     */
    private RadioButton radioOne, radioAll, radioAb;

    /**
     * Current A–B bounds, in the same units as the media player's duration; seeded in
     * onCreateDialog and overwritten on every range change.
     */
    private int rangeStart;
    private int rangeEnd;

    private TextView startTimeText;
    private TextView endTimeText;

    private RelativeLayout oneLayout, allLayout, abLayout, abSeekBarLayout;

    /**
     * Exists only to lend its layout params and parent; it is removed from the view tree in
     * onCreateDialog.
     */
    private SeekBar seekBarPlaceholder;
    private RangeSeekBar<Integer> rangeSeekBar;
    private int trackDuration;
    private ViewGroup rangeContainer;
    private EditText repeatCountInput;



    /**
     * Listener target for the range bar: copies both bounds into the fields read on confirm and
     * formats them into the A and B labels.
     */
    private void updateRangeLabels(RangeSeekBar seekBar, Integer minValue, Integer maxValue) {
        rangeStart = minValue;
        rangeEnd = maxValue;
        startTimeText.setText(MusicUtils.formatDuration(minValue.intValue()));
        endTimeText.setText(MusicUtils.formatDuration(maxValue.intValue()));
    }


    /**
     * Checks run in order: a mode must be checked, the text must not be exactly empty or "0", it
     * must parse as an int, and the parsed value must be above zero. Every failure returns before
     * Preferences is touched and shows a toast, except a parse error such as "abc" or a count
     * beyond int range, which is only logged.
     */
    private void onRepeatConfirmed(DialogInterface dialog, int which) {

        if (!radioAb.isChecked() && !radioAll.isChecked() && !radioOne.isChecked()) {
            Toast.makeText(getContext(), "Please choose repeat type !", Toast.LENGTH_LONG).show();
            return;
        }

        String input = repeatCountInput.getText().toString();
        // Only the exact strings "" and "0" are caught here; "00" or a negative count is caught
        // once parsed.
        if (input.equalsIgnoreCase("") || input.equalsIgnoreCase("0")) {
            Toast.makeText(getContext(), "Please set repeat time !", Toast.LENGTH_LONG).show();
            return;
        }

        int value = 0;
        try {
            value = Integer.valueOf(repeatCountInput.getText().toString());
        } catch (NumberFormatException nfe) {
            Log.d("LOG_AHIHI", nfe.getMessage());
            return;
        }
        if (value <= 0) {
            Toast.makeText(getContext(), "Please set repeat time !", Toast.LENGTH_LONG).show();
            return;
        }

        // The count and the NEED_COUNT flag are saved for all three modes, before the mode itself
        // is written.
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_COUNT, value);
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, true);


        // Stored mode codes: one track is 2, all is 1, A–B is 3.
        if (radioOne.isChecked()) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);

        } else if (radioAll.isChecked()) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
        } else if (radioAb.isChecked()) {
            // Mode 3 is the value onCreateDialog checks to restore saved bounds, and only this mode pushes the
            // range to the service.
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 3);
            app.getService().setRepeatRange(rangeStart, rangeEnd);
        }


        // All preferences and, for A–B, the service's range are set before this intent is sent;
        // afterwards the host activity is cast to NowPlayingActivity to refresh its repeat state,
        // so this dialog must be shown from that activity.
        Intent intent = new Intent(getContext(), MusicService.class);
        intent.setAction("ACTION_REPEAT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startService(intent);

        ((NowPlayingActivity) getActivity()).updateRepeatState();

        dismiss();

    }

    @Override
    public void onClick(View v) {
        // Each row tap checks its own radio, unchecks the other two and shows the range bar only
        // for the A–B row; clicks from any other view fall through the switch.
        switch (v.getId()) {
            case R.id.rp_ab_layout:
                radioOne.setChecked(false);
                radioAll.setChecked(false);
                radioAb.setChecked(true);
                abSeekBarLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rp_one_layout:
                radioOne.setChecked(true);
                radioAll.setChecked(false);
                radioAb.setChecked(false);
                abSeekBarLayout.setVisibility(View.GONE);
                break;
            case R.id.rp_all_layout:
                radioOne.setChecked(false);
                radioAll.setChecked(true);
                radioAb.setChecked(false);
                abSeekBarLayout.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The application context is cast to Common, which fails if the app's Application class is
        // anything else.
        app = (Common) getActivity().getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.custom_repeat);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_custom_repeat, null);

        seekBarPlaceholder = view.findViewById(R.id.repeat_song_range_placeholder_seekbar);

        oneLayout = view.findViewById(R.id.rp_one_layout);
        allLayout = view.findViewById(R.id.rp_all_layout);
        abLayout = view.findViewById(R.id.rp_ab_layout);
        abSeekBarLayout = view.findViewById(R.id.ab_seekbar);

        oneLayout.setOnClickListener(this);
        allLayout.setOnClickListener(this);
        abLayout.setOnClickListener(this);

        radioOne = view.findViewById(R.id.radio_rp_one);
        radioAll = view.findViewById(R.id.radio_rp_all);
        radioAb = view.findViewById(R.id.radio_rp_ab);

        repeatCountInput = view.findViewById(R.id.number_time_repeat);

        startTimeText = view.findViewById(R.id.repeat_song_range_A_time);
        endTimeText = view.findViewById(R.id.repeat_song_range_B_time);


        // Params and parent are read before the placeholder is removed, so the RangeSeekBar added
        // below takes the placeholder's place and layout rules.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seekBarPlaceholder.getLayoutParams();
        rangeContainer = (ViewGroup) seekBarPlaceholder.getParent();

        rangeContainer.removeView(seekBarPlaceholder);

        startTimeText.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        endTimeText.setTypeface(FontCache.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));

        // Bar range is 0 to trackDuration; for a duration of 180000 the default selection covers 0
        // to 180000.
        trackDuration = app.getService().getMediaPlayer().getDuration();
        rangeSeekBar = new RangeSeekBar<Integer>(0, trackDuration, getActivity().getApplicationContext());
        rangeSeekBar.setLayoutParams(layoutParams);

        rangeContainer.addView(rangeSeekBar);

        // Mode 3 means an A–B range was confirmed before, so the bounds are read back from the
        // service and applied to both the bar and the fields.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
            startTimeText.setText(MusicUtils.formatDuration(app.getService().getRepeatStart()));
            endTimeText.setText(MusicUtils.formatDuration(app.getService().getRepeatEnd()));
            rangeStart = app.getService().getRepeatStart();
            rangeEnd = app.getService().getRepeatEnd();
            rangeSeekBar.setSelectedMinValue(rangeStart);
            rangeSeekBar.setSelectedMaxValue(rangeEnd);
        } else {
            // Any other mode starts with the full track selected.
            startTimeText.setText("0:00");
            endTimeText.setText(MusicUtils.formatDuration(trackDuration));
            rangeStart = 0;
            rangeEnd = trackDuration;
        }


        // Attached after the initial bounds are set; from here on each drag updates the fields and
        // the labels together.
        rangeSeekBar.setOnRangeSeekBarChangeListener((seekBar, minValue, maxValue) -> updateRangeLabels(seekBar, minValue, maxValue));

        startTimeText.setText(MusicUtils.formatDuration(rangeStart));

        endTimeText.setText(MusicUtils.formatDuration(rangeEnd));

        builder.setView(view);

        // Add action buttons
        builder.setPositiveButton(R.string.repeat, (dialog, which) -> onRepeatConfirmed(dialog, which));

        // Cancel only closes the dialog; nothing is saved or sent.
        builder.setNegativeButton(R.string.cancel,
                (dialog, id) -> dialog.dismiss());
        return builder.create();

    }


}
