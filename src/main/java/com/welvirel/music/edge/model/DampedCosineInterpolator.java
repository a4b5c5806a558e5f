/*
 * Eases animations with 1 − cos(5t)·e^(−2t), because the constructor sets damping 0.5 and
 * frequency 5. It gives 0 at the start, peaks near 1.31 at t ≈ 0.55 and ends near 0.96.
 */
package com.welvirel.music.edge.model;

import android.view.animation.Interpolator;

public class DampedCosineInterpolator implements Interpolator {
    private double damping = 1.0D;
    private double frequency = 10.0D;

    public DampedCosineInterpolator() {
        this.damping = 0.5D;
        this.frequency = 5.0D;
    }

    public final float getInterpolation(float input) {
        return (float)(1.0D + -1.0D * Math.cos(this.frequency * input) * Math.pow(Math.E, -input / this.damping));
    }
}
