/*
 * A twelve-bar variant that stays still until start() reads the saved colour and the on/off
 * setting; stop() halts it again.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.util.AttributeSet;

import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;

/**
 * The edge panel's visualizer: bars that move only between start() and stop(), in the colour
 * chosen in VisualizerEffect, and not at all while that effect is switched off.
 */
public class MusicVisualizerCustom extends MusicVisualizer {

    public MusicVisualizerCustom(Context context, AttributeSet attrs) {
        // It is not running at first, so the bars stay flat until start() is called.
        super(context, attrs, 12, false);
    }

    public void start() {
        // -1993 means no colour was saved; any EFFECT_ENABLE other than "false" means on.
        if (PrefsHelper.getInt(getContext(), "COLOR_EFFECT_INT") != -1993) {
            // The colour is set before setRunning, so the first frame already uses the saved
            // colour.
            setColor(PrefsHelper.getInt(getContext(), "COLOR_EFFECT_INT"));
        }
        setRunning(!PrefsHelper.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false"));
    }

    public void stop() {
        setRunning(false);
    }
}
