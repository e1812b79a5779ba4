/*
 * Animation that moves a progress bar linearly from a start value to 100 over its duration.
 */
package com.telsator.countdown;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public final class ProgressAnimation extends Animation {
    final CountdownFragment controller;
    private float endValue;
    private ProgressBar progressBar;
    private float startValue;

    public ProgressAnimation(CountdownFragment controller, ProgressBar progressBar, float startValue) {
        this.controller = controller;
        this.progressBar = progressBar;
        this.startValue = startValue;
        this.endValue = 100.0f;
        setInterpolator(new LinearInterpolator());
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The value is truncated to an int: starting at 40 with interpolatedTime 0.5 gives 40 + 60
        // × 0.5 = 70.
        this.progressBar.setProgress((int) (this.startValue + (this.endValue - this.startValue) * interpolatedTime));
    }
}
