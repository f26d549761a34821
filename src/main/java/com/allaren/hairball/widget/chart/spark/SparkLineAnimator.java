/*
 * Animates a spark line being drawn from its start: a 0-to-1 ValueAnimator trims the view's line
 * path on each frame to that fraction of its measured length and passes it back through
 * setAnimationPath.
 */
package com.allaren.hairball.widget.chart.spark;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.allaren.hairball.widget.chart.SparkView;

public class SparkLineAnimator implements SparkAnimation {

    @Override
    public Animator createAnimator(final SparkView sparkView) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        final Path path = sparkView.getSparkLinePath();
        // Returns null when there is no path or its length is not positive, so callers must handle
        // a missing animator.
        if (path == null) {
            return null;
        }
        final PathMeasure measure = new PathMeasure(path, false);
        final float length = measure.getLength();
        if (length <= 0) {
            return null;
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float len = (float) animation.getAnimatedValue();
                // Fraction times total length gives the visible part; for example, 0.25 of a 200
                // px line draws the first 50 px into the same, freshly reset Path.
                len *= length;
                path.reset();
                measure.getSegment(0, len, path, true);
                sparkView.setAnimationPath(path);
            }
        });

        return valueAnimator;
    }
}
