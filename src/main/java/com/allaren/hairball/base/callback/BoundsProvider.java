/*
 * Lets callers query an optional rectangle; implementations may return null.
 */
package com.allaren.hairball.base.callback;

import android.graphics.RectF;
import android.support.annotation.Nullable;

public interface BoundsProvider {
    @Nullable
    RectF getBounds();
}
