/*
 * Works as an in-layout sleep-timer dialog: the user taps one of ten minute presets and then OK,
 * which sends the choice in seconds to MainService with action SET_TIME_PAUSE, or Stop, which
 * sends -1. show() reads MainService.remainingPauseSeconds to pick between a countdown panel and
 * the preset panel. Because inflate is given this view as its root, dialogView is this same view,
 * so hiding it hides the whole widget. The chosen preset lives in selectedSeconds on this instance
 * and is kept after the panel is hidden.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.service.MainService;

public class SetTimePauseDialog extends RelativeLayout implements View.OnClickListener {

    /**
     * Same object as this view after initViews; every show and hide toggles its visibility.
     */
    View dialogView;
    /**
     * Countdown panel; show() makes it VISIBLE only while a pause countdown is running.
     */
    LinearLayout timeCountLayout;
    /**
     * Preset panel; show() makes it VISIBLE when no countdown is running and INVISIBLE otherwise.
     */
    LinearLayout setTimeLayout;

    /**
     * Static, so it holds the timer text view of the most recently constructed instance and can be
     * reached without a reference to the dialog.
     */
    public static TextView timerText;
    /**
     * Zero until a preset is tapped, so OK before any preset sends 0; afterwards it holds minutes
     * × 60, e.g. 40 minutes gives 2400.
     */
    private int selectedSeconds;

    private TextView titleView;
    private TextView fiveMinButton;
    private TextView tenMinButton;
    private TextView fifteenMinButton;
    private TextView twentyMinButton;
    private TextView thirtyMinButton;
    private TextView fortyMinButton;
    private TextView sixtyMinButton;
    private TextView eightyMinButton;
    private TextView hundredMinButton;
    private TextView oneTwentyMinButton;
    private TextView stopButton;
    private TextView noButton;
    private TextView cancelButton;
    private TextView okButton;

    public SetTimePauseDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    /**
     * Resets all ten preset backgrounds to white so that, after the caller paints one pink,
     * exactly one preset looks selected.
     */
    private void clearSelection(){
        fiveMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        tenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        fifteenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        twentyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        thirtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        fortyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        sixtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        eightyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        hundredMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        oneTwentyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
    }

    /**
     * Called from the constructor; every view field used by the other methods is filled here.
     */
    private void initViews() {
        dialogView = RelativeLayout.inflate(getContext(), R.layout.dialog_timer, this);

        setTimeLayout = dialogView.findViewById(R.id.settime_layout);
        timeCountLayout = dialogView.findViewById(R.id.time_count_layout);
        timerText = dialogView.findViewById(R.id.text_view_timer_dialog);
        titleView = dialogView.findViewById(R.id.title_set_time);

        fiveMinButton = dialogView.findViewById(R.id.m5);
        tenMinButton = dialogView.findViewById(R.id.m10);
        fifteenMinButton = dialogView.findViewById(R.id.m15);
        twentyMinButton = dialogView.findViewById(R.id.m20);
        thirtyMinButton = dialogView.findViewById(R.id.m30);
        fortyMinButton = dialogView.findViewById(R.id.m40);
        sixtyMinButton = dialogView.findViewById(R.id.m60);
        eightyMinButton = dialogView.findViewById(R.id.m80);
        hundredMinButton = dialogView.findViewById(R.id.m100);
        oneTwentyMinButton = dialogView.findViewById(R.id.m120);

        stopButton = dialogView.findViewById(R.id.stop_dialog);
        noButton = dialogView.findViewById(R.id.no_dialog);
        cancelButton = dialogView.findViewById(R.id.cancle_dialog);
        okButton = dialogView.findViewById(R.id.ok_dialog);

        stopButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        fiveMinButton.setOnClickListener(this);
        tenMinButton.setOnClickListener(this);
        fifteenMinButton.setOnClickListener(this);
        twentyMinButton.setOnClickListener(this);
        thirtyMinButton.setOnClickListener(this);
        fortyMinButton.setOnClickListener(this);
        sixtyMinButton.setOnClickListener(this);
        eightyMinButton.setOnClickListener(this);
        hundredMinButton.setOnClickListener(this);
        oneTwentyMinButton.setOnClickListener(this);

        // A tap on panel area not taken by a child with its own listener hides the dialog.
        dialogView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }

    /**
     * Uses GONE, which also frees the panel's space in its parent, whereas the button cases in
     * onClick use INVISIBLE.
     */
    public void hide() {
        dialogView.setVisibility(GONE);
    }

    /**
     * If MainService.remainingPauseSeconds is above zero the countdown layout is shown, otherwise the picker. The
     * other one is made INVISIBLE, not GONE, so both keep their space and the dialog does not
     * resize.
     */
    public void show() {
        dialogView.setVisibility(VISIBLE);
        if (MainService.remainingPauseSeconds > 0) {
            timeCountLayout.setVisibility(View.VISIBLE);
            setTimeLayout.setVisibility(View.INVISIBLE);
        } else {
            timeCountLayout.setVisibility(View.INVISIBLE);
            setTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for the preset, No and Cancel cases, which start no service.
        Intent intent = null;
        // Each preset case clears the others, paints itself pink, stores minutes × 60 in
        // selectedSeconds and writes the title as the set_time_pause string, the minute count and
        // the time_min string; nothing reaches the service until OK.
        switch (v.getId()) {
            case R.id.m5:
                clearSelection();
                fiveMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 300;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 5 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m10:
                clearSelection();
                tenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds =  600;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 10 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m15:
                clearSelection();
                fifteenMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 900;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 15 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m20:
                clearSelection();
                twentyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 1200;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 20 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m30:
                clearSelection();
                thirtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 1800;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 30 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m40:
                clearSelection();
                fortyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 2400;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 40 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m60:
                clearSelection();
                sixtyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 3600;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 60 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m80:
                clearSelection();
                eightyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 4800;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 80 " + getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m100:
                clearSelection();
                hundredMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 6000;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 100 " + getContext().getResources().getString(R.string.time_min));
                break;
            // 120 minutes gives 7200 seconds, the largest preset.
            case R.id.m120:
                clearSelection();
                oneTwentyMinButton.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 7200;
                titleView.setText(getContext().getResources().getString(R.string.set_time_pause) + " 120 " + getContext().getResources().getString(R.string.time_min));
                break;

            // Stop sends -1 in INTENT_SET_TIME instead of a duration; selectedSeconds is left
            // unchanged.
            case R.id.stop_dialog:
                dialogView.setVisibility(INVISIBLE);
                intent = new Intent(getContext(), MainService.class);
                intent.setAction("SET_TIME_PAUSE");
                intent.putExtra("INTENT_SET_TIME", -1);
                getContext().startService(intent);
                break;
            // No and Cancel only hide the panel; the highlighted preset and selectedSeconds stay
            // for the next show.
            case R.id.no_dialog:
                dialogView.setVisibility(INVISIBLE);
                break;
            case R.id.cancle_dialog:
                dialogView.setVisibility(INVISIBLE);
                break;
            // OK sends whatever selectedSeconds holds, e.g. 900 after tapping the 15 minute
            // preset; as the last case it needs no break.
            case R.id.ok_dialog:
                dialogView.setVisibility(INVISIBLE);
                intent = new Intent(getContext(), MainService.class);
                intent.setAction("SET_TIME_PAUSE");
                intent.putExtra("INTENT_SET_TIME",  selectedSeconds);
                getContext().startService(intent);
        }
    }

}
