/*
 * Draws two horizontal bars and maps touches on them to positions 0..100: the upper bar picks a
 * colour along the fixed COLORS ramp, the lower one picks alpha. Both setters clamp and go through
 * changed(), which redraws and notifies, so touch input and code calls behave alike. The bar
 * rectangles are set in onSizeChanged, and onDraw and onTouchEvent depend on them. getOpaqueColor
 * interpolates the ramp with the same even spacing that LinearGradient draws, so the thumb colour
 * matches the bar beneath it.
 */
package com.welvirel.music.edge.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour gradient bar above an alpha bar, both draggable, with positions 0..100. The listener
 * gets both positions and the combined ARGB colour on every change, also when a position is set
 * in code.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private static final int MAX_POSITION = 100;
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};

    /**
     * Both start in the middle: halfway along the ramp at about half alpha.
     */
    private int colorBarPosition = 50;
    private int alphaBarPosition = 50;
    private OnColorChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF colorRect = new RectF(), alphaRect = new RectF();
    /**
     * Converted from dp: on a density-2 screen the bar is 16 px high and the thumb radius is 20
     * px.
     */
    private final float barHeight, thumbRadius;
    private boolean draggingAlpha;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barHeight = 8 * density;
        thumbRadius = 10 * density;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clamped, so -5 becomes 0 and 130 becomes 100. The listener fires even when the position did
     * not change.
     */
    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        changed();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        changed();
    }

    private void changed() {
        invalidate();
        if (listener != null) listener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
    }

    private int getOpaqueColor() {
        // Position 50 gives f = 0.5 * 7 = 3.5, so i = 3 and t = 0.5: halfway from green to cyan,
        // rgb(0, 255, 128) after rounding. Position 100 gives f = 7, and i is capped at 6 so that
        // i + 1 stays in the array; t = 1 then gives white.
        float f = colorBarPosition / (float) MAX_POSITION * (COLORS.length - 1);
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int c1 = COLORS[i], c2 = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t),
                Math.round(Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t),
                Math.round(Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t));
    }

    private int getColor() {
        // Position 50 gives round(127.5) = 128, that is alpha 0x80 over the opaque colour's RGB.
        int alpha = Math.round(alphaBarPosition * 255f / MAX_POSITION);
        return (alpha << 24) | (getOpaqueColor() & 0x00FFFFFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ColorSeekBarLog.logMeasureSpec(MeasureSpec.getMode(widthMeasureSpec));
        ColorSeekBarLog.logMeasureSpec(MeasureSpec.getMode(heightMeasureSpec));
        // The width is 20 thumb radii only when the parent sets no limit; otherwise it is the
        // spec's full size, even under AT_MOST. The height asks for 6 thumb radii through
        // resolveSize, which respects the parent's limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (thumbRadius * 20) : MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize((int) (thumbRadius * 6), heightMeasureSpec);
        ColorSeekBarLog.logDebug("measured " + width + "x" + height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bars are inset by the thumb radius plus padding, so a thumb at 0 or 100 is drawn fully
        // inside the view. The colour bar is centred at a quarter of the height and the alpha bar
        // at three quarters, matching the half-height split in onTouchEvent.
        float left = thumbRadius + getPaddingLeft(), right = w - thumbRadius - getPaddingRight();
        colorRect.set(left, h / 4f - barHeight / 2, right, h / 4f + barHeight / 2);
        alphaRect.set(left, h * 3 / 4f - barHeight / 2, right, h * 3 / 4f + barHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null positions array spaces the eight colours evenly, the same spacing getOpaqueColor
        // assumes.
        paint.setShader(new LinearGradient(colorRect.left, 0, colorRect.right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(colorRect, barHeight / 2, barHeight / 2, paint);
        int opaque = getOpaqueColor();
        // Fades from the current colour at zero alpha to the same colour fully opaque, so this bar
        // follows the colour thumb.
        paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(alphaRect, barHeight / 2, barHeight / 2, paint);
        // Cleared so the thumbs below are drawn in flat colours rather than with the last
        // gradient.
        paint.setShader(null);

        drawThumb(canvas, colorRect, colorBarPosition, opaque);
        drawThumb(canvas, alphaRect, alphaBarPosition, getColor());
    }

    private void drawThumb(Canvas canvas, RectF bar, int position, int color) {
        float x = bar.left + bar.width() * position / MAX_POSITION;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, bar.centerY(), thumbRadius, paint);
        paint.setColor(color);
        canvas.drawCircle(x, bar.centerY(), thumbRadius * 0.7f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The upper half drags the colour bar, the lower half the alpha bar.
                draggingAlpha = event.getY() > getHeight() / 2f;
                // Keeps a scrolling parent from taking over the gesture while a thumb is dragged;
                // released again on UP or CANCEL.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the touch point
            case MotionEvent.ACTION_MOVE:
                RectF bar = draggingAlpha ? alphaRect : colorRect;
                // Before layout the bar has no width and the division below would be meaningless,
                // so the event is consumed without change.
                if (bar.width() <= 0) return true;
                // x at bar.left plus three quarters of the width gives 75. Touches past either end
                // give values outside 0..100, which the setters clamp.
                int position = Math.round((event.getX() - bar.left) / bar.width() * MAX_POSITION);
                if (draggingAlpha) setAlphaBarPosition(position);
                else setColorBarPosition(position);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
