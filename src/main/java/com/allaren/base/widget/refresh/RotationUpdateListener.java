/*
 * Forwards each frame of the header's spin animator to RefreshHeaderView.updateRotation, which
 * turns the icon; it holds only a reference to that header.
 */
package com.allaren.base.widget.refresh;

import android.animation.ValueAnimator;

final class RotationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final RefreshHeaderView owner;

    private RotationUpdateListener(RefreshHeaderView owner) {
        this.owner = owner;
    }

    public static ValueAnimator.AnimatorUpdateListener create(RefreshHeaderView owner) {
        return new RotationUpdateListener(owner);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        owner.updateRotation(animation);
    }
}
