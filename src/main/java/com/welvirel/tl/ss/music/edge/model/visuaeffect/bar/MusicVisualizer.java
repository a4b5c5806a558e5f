/*
 * Draws a row of bars with random heights and redraws them every 150 ms from a runnable that posts
 * itself again. The bars move only while the running flag is set and the view is attached and
 * shown. Every lifecycle and visibility callback goes through updateAnimation, which cancels any
 * pending frame before it posts one, so at most one chain of frames is queued.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Small "now playing" bars that bounce by themselves while the view is shown. No audio is read.
 */
public class MusicVisualizer extends View {
    private static final long FRAME_MS = 150;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Bar heights as fractions of the view height, one per bar. They are all 0 until the first
     * frame runs, so the bars start flat.
     */
    private final float[] levels;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Each level falls in 0.15..1.0, so a moving bar never disappears completely.
            for (int i = 0; i < levels.length; i++) levels[i] = 0.15f + 0.85f * random.nextFloat();
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public MusicVisualizer(Context context, AttributeSet attrs) {
        this(context, attrs, 3, true);
    }

    protected MusicVisualizer(Context context, AttributeSet attrs, int bars, boolean running) {
        super(context, attrs);
        levels = new float[bars];
        this.running = running;
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    protected void setRunning(boolean running) {
        this.running = running;
        updateAnimation();
    }

    private void updateAnimation() {
        // Removing the pending frame first keeps repeated calls from starting a second chain of
        // frames.
        removeCallbacks(frame);
        if (running && isAttachedToWindow() && isShown()) post(frame);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bars and gaps share the width equally; each bar rises from the bottom.
        float slot = getWidth() / (2f * levels.length - 1);
        int height = getHeight();
        for (int i = 0; i < levels.length; i++) {
            float left = 2 * i * slot;
            canvas.drawRect(left, height * (1 - levels[i]), left + slot, height, paint);
        }
    }
}
