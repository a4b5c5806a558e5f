/*
 * Draws a stroked line made from two multiplied sine waves, and moves it by adding 0.25 to the
 * phase on every 40 ms frame. start() sets the running flag and posts the first frame only when
 * the view is attached. Because the flag survives a detach, a later attach restarts the animation.
 * stop() clears the flag and cancels the pending frame.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Animated wave preview in the given ARGB colour. It runs between start() and stop() and stops
 * by itself when detached.
 */
public class MusicVisualizerWave extends View {
    private static final long FRAME_MS = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            phase += 0.25f;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public MusicVisualizerWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is three density-independent pixels wide, for example 9 px on a density-3
        // screen.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void start() {
        running = true;
        // Cancelling first means that calling start() twice still leaves only one chain of frames.
        removeCallbacks(frame);
        if (isAttachedToWindow()) post(frame);
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes an animation that start() requested while the view was detached, or that a
        // detach cut off.
        if (running) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float mid = getHeight() / 2f;
        // Two sine waves of different frequency give a moving, irregular line.
        path.reset();
        // Sampling every 4 px keeps the path short. A width of 0 still yields the single point x =
        // 0, and the Math.max below avoids dividing by zero.
        for (int x = 0; x <= width; x += 4) {
            double t = 2 * Math.PI * x / Math.max(1, width);
            // Both sines stay within −1..1, so y stays within mid ± 0.8·mid, which is between 10%
            // and 90% of the height.
            float y = (float) (mid + mid * 0.8 * Math.sin(2 * t + phase) * Math.sin(0.5 * t + phase / 3));
            if (x == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
    }
}
