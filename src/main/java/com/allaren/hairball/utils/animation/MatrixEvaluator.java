/*
 * Blends two Matrix values for an animator entry by entry, reusing two scratch arrays and one
 * result Matrix on every call, so the next call overwrites a returned Matrix.
 */
package com.allaren.hairball.utils.animation;

import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MatrixEvaluator implements TypeEvaluator {

    private float[] startValues = new float[9];
    private float[] endValues = new float[9];
    private Matrix resultMatrix = new Matrix();

    public Matrix interpolate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(startValues);
        endValue.getValues(endValues);
        for (int i = 0; i < 9; ++i) {
            // Overwriting endValues in place works because each entry reads only its own index;
            // for example, a scale entry going from 1 to 3 at fraction 0.5 gives 1 + 0.5 * 2 = 2.
            endValues[i] = startValues[i] + fraction * (endValues[i] - startValues[i]);
        }
        resultMatrix.setValues(endValues);
        return resultMatrix;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (Matrix) startValue, (Matrix) endValue);
    }

}
