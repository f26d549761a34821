/*
 * Larger centred audio control whose background image rotates both while loading and while
 * playing. A 21dp square image sits under a centred icon. showLoading sets that image to the
 * spinner for loading or the pause background for playing, and it starts a rotation only when none
 * is attached. Idle, complete and error clear the rotation, restore the pause background and show
 * the play icon; loading empties the icon.
 */
package com.allaren.hairball.business.main.view.audio;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.widget.SkinCompatHairBallImageView;

public class MainAudioView extends BaseAudioView {

    private ImageView loadingImage;
    private ImageView playIcon;

    public MainAudioView(Context context) {
        this(context, null);
    }

    public MainAudioView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainAudioView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadingImage = new SkinCompatHairBallImageView(context);
        loadingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fixed 21dp square in pixels, so both drawables swapped into it render at the same size
        // under FIT_CENTER.
        FrameLayout.LayoutParams lp = new LayoutParams((int) AppUtils.dpToPx(getContext(), 21), (int) AppUtils.dpToPx(getContext(), 21), Gravity.CENTER);
        addView(loadingImage, lp);

        playIcon = new SkinCompatHairBallImageView(context);
        addView(playIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    // state 0 shows the loading spinner, any other state the rotating pause background
    private void showLoading(int state) {
        if (loadingImage != null) {
            loadingImage.setImageResource(state == 0 ? R.drawable.ic_audio_loading_small : R.drawable.ic_audio_pause_bg);

            // A rotation starts only when none is attached, so going from loading to playing swaps
            // the drawable while the spin carries on without restarting.
            if (loadingImage.getAnimation() == null) {
                Animation animation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(1000);
                animation.setInterpolator(UiUtils.linearInterpolator);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setFillAfter(true);
                animation.setRepeatMode(Animation.RESTART);
                loadingImage.startAnimation(animation);
            }
        }
    }

    @Override
    protected void onComplete() {
        resetLoading();
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_audio_play_center);
        }
    }

    @Override
    protected void onPlaying() {
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_audio_pause_center);
            // Passes 1, so the rotating image becomes the pause background.
            showLoading(1);
        }
    }

    @Override
    protected void onIdle() {
        resetLoading();
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_audio_play_center);
        }
    }

    @Override
    protected void onError() {
        resetLoading();
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_audio_play_center);
        }
    }

    @Override
    protected void onLoading() {
        if (playIcon != null) {
            // Empties the icon so only the spinner shows while loading.
            playIcon.setImageDrawable(null);
        }

        showLoading(0);
    }

    protected void resetLoading() {
        if (loadingImage != null) {
            // Detaching the animation lets the next showLoading start a fresh one through its
            // getAnimation() == null check.
            loadingImage.clearAnimation();
            loadingImage.setImageResource(R.drawable.ic_audio_pause_bg);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the endless rotation once the view leaves the window.
        resetLoading();
    }
}
