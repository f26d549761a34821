/*
 * Image view that hosts a RendererDrawable and keeps its animation running only while the view is
 * attached and visible. Attach, visibility changes and setVisibility start it; detach or a
 * non-visible state stops it. startAnimation and stopAnimation do nothing without a drawable or
 * when it is already in the wanted state, so repeated calls have no effect. setLoadingRenderer
 * swaps in a new drawable and keeps the old one's running state.
 */
package com.allaren.hairball.widget.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.hairball.utils.skin.widget.SkinCompatHairBallImageView;
import com.allaren.hairball.widget.loading.renderer.LoadingRenderer;
import com.allaren.hairball.widget.loading.renderer.RendererDrawable;

public class LoadingView extends SkinCompatHairBallImageView {

    private RendererDrawable drawable;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void startAnimation() {
        if (drawable == null || drawable.isRunning()) {
            return;
        }
        drawable.start();
    }

    private void stopAnimation() {
        if (drawable == null || !drawable.isRunning()) {
            return;
        }
        drawable.stop();
    }

    private void initAttributes(Context context, AttributeSet attrs) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A hidden view does not start on attach; a later visibility change starts it.
        if (getVisibility() != VISIBLE) {
            return;
        }
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be an ancestor, so both its new visibility and this view's own
        // visibility must be VISIBLE.
        if (visibility == VISIBLE && getVisibility() == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    public void setLoadingRenderer(LoadingRenderer loadingRenderer) {
        boolean isRunning = false;
        if (drawable != null) {
            isRunning = drawable.isRunning();
            drawable.stop();
        }
        // The old drawable is stopped before it is replaced. A first renderer is not started here
        // but on attach or a visibility change.
        drawable = new RendererDrawable(loadingRenderer);
        setImageDrawable(drawable);
        if (isRunning) {
            startAnimation();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }
}
