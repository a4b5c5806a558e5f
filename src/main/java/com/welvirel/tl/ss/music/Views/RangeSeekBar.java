/*
 * Holds both thumbs as fractions from 0 to 1 of the absolute range and converts at the edges.
 * Values come in through the setters, fractions go out as screen x for drawing, touches come back
 * as fractions, and typed values go out to the listener. Every setter and every drag keeps min at
 * or below max. The absolute minimum's runtime type decides the numeric type handed back.
 */
package com.welvirel.tl.ss.music.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar with two thumbs that select a range between an absolute minimum and maximum.
 * The listener gets the selected values while a thumb is dragged.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept only for its runtime class, which toValue uses to return the same Number type.
     */
    private final T absoluteMinValue;
    private final double absoluteMin, absoluteMax;
    private double normalizedMin = 0d, normalizedMax = 1d;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * thumbRadius also pads both ends of the track, so a thumb at 0 or 1 is drawn fully inside the
     * view.
     */
    private final float thumbRadius, lineHeight;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        lineHeight = 3 * density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the current max: with max at 0.8, asking for 0.9 leaves min at 0.8, so when
        // raising both values, set max first.
        normalizedMin = Math.min(normalizedMax, toNormalized(value));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalizedMin, toNormalized(value));
        invalidate();
    }

    private double toNormalized(T value) {
        // A zero-width range maps every value to 0 and avoids dividing by zero.
        if (absoluteMax == absoluteMin) return 0d;
        // Example: for a range of 10 to 110, value 35 gives 0.25; values outside the range are
        // clamped to 0 or 1.
        double n = (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
        return Math.max(0d, Math.min(1d, n));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        Number n;
        // Integer and Long are rounded, so 0.25 of 0 to 10 gives 3, since 2.5 rounds up; Float is
        // narrowed, and every other type comes back as a Double.
        if (absoluteMinValue instanceof Integer) n = (int) Math.round(v);
        else if (absoluteMinValue instanceof Long) n = Math.round(v);
        else if (absoluteMinValue instanceof Float) n = (float) v;
        else n = v;
        return (T) n;
    }

    private float toScreenX(double normalized) {
        // Example: with width 200 and radius 10, 0 maps to x 10, 1 to x 190 and 0.5 to x 100.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout, or in a view narrower than two thumbs, every x maps to 0.
        if (width <= 0) return 0d;
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit it asks for 20 radii; the height is three radii, shrunk to fit an
        // exact or at-most limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (thumbRadius * 20) : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (thumbRadius * 3);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float minX = toScreenX(normalizedMin), maxX = toScreenX(normalizedMax);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(thumbRadius, cy - lineHeight / 2, getWidth() - thumbRadius, cy + lineHeight / 2, paint);
        paint.setColor(0xFFE91E63);
        canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, paint);
        canvas.drawCircle(minX, cy, thumbRadius, paint);
        canvas.drawCircle(maxX, cy, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is dragged; on a tie the one that can move towards the touch.
                float toMin = Math.abs(x - toScreenX(normalizedMin));
                float toMax = Math.abs(x - toScreenX(normalizedMax));
                // When both thumbs sit together at x 190, a touch at 150 grabs min and one at 195
                // grabs max, so the grabbed thumb can follow the finger.
                draggingMin = toMin < toMax || (toMin == toMax && x < toScreenX(normalizedMin));
                // Stops a scrolling parent from taking over the drag until the finger lifts.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the touch point
            case MotionEvent.ACTION_MOVE:
                double n = toNormalized(x);
                if (draggingMin) normalizedMin = Math.min(n, normalizedMax);
                else normalizedMax = Math.max(n, normalizedMin);
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
