/*
 * Shows a volume panel inside the layout: a SeekBar bound to the music stream, ranging from 0 to
 * the stream's maximum and starting at its current volume, with every progress change written
 * straight to AudioManager. The OK label and taps on the panel background hide it.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.tl.ss.music.R;

public class VolumDialog extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    View volumeView;
    AudioManager audioManager;
    boolean showOkButton = true;

    public VolumDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }


    private void setup() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Read once at construction; volume changes made elsewhere later are not reflected on the
        // bar.
        int volNow = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        volumeView = RelativeLayout.inflate(getContext(), R.layout.sv_volume_dialog, this);

        SeekBar volumeSlider = volumeView.findViewById(R.id.volume_seekbar_sv);
        TextView textVolumOk = volumeView.findViewById(R.id.text_ok_volum);

        if (!showOkButton) {
            textVolumOk.setVisibility(GONE);
        }

        textVolumOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeView.setVisibility(INVISIBLE);
            }
        });

        // Max is set before progress so the current volume is not clamped by the bar's earlier
        // maximum, and the listener is attached last so this initial setProgress writes nothing
        // back.
        volumeSlider.setMax(volMax);
        volumeSlider.setProgress(volNow);
        volumeSlider.setOnSeekBarChangeListener(this);

        volumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeView.setVisibility(GONE);
            }
        });

    }

    public void hide() {
        volumeView.setVisibility(GONE);
    }

    public void show() {
        volumeView.setVisibility(VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for drags and programmatic changes alike, since fromUser is not checked; flag 0
        // asks the system to show no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
