/*
 * Small list-row audio control made of a spinner image and a play/pause icon, both centred in the
 * frame. Loading shows the spinning spinner and hides the icon. Every other state hides the
 * spinner, stops its animation and shows the icon: pause while playing, play otherwise.
 */
package com.allaren.hairball.business.main.view.audio;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.skin.widget.SkinCompatHairBallImageView;

public class ListAudioView extends BaseAudioView {

    /**
     * Spinner shown only during loading; each onLoading call gives it a fresh rotation.
     */
    private ImageView loadingImage;
    private ImageView playIcon;

    public ListAudioView(Context context) {
        this(context, null);
    }

    public ListAudioView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListAudioView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Children are built in code; the icon is added after the spinner, so it draws on top of
        // it.
        loadingImage = new SkinCompatHairBallImageView(context);
        addView(loadingImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingImage.setImageResource(R.drawable.ic_audio_loading_small);

        playIcon = new SkinCompatHairBallImageView(context);
        // No image is set here; the state callback on attach or on setAudioMedia sets it.
        addView(playIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onComplete() {
        hideLoading();
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_list_top_play);
        }
    }

    @Override
    protected void onPlaying() {
        hideLoading();
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_list_top_pause);
        }
    }

    @Override
    protected void onIdle() {
        hideLoading();
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_list_top_play);
        }
    }

    @Override
    protected void onError() {
        hideLoading();
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.ic_list_top_play);
        }
    }

    @Override
    protected void onLoading() {
        if (loadingImage != null) {
            loadingImage.setVisibility(View.VISIBLE);
            if (playIcon != null) {
                playIcon.setVisibility(View.INVISIBLE);
            }

            // Clears any running rotation before starting a new one.
            loadingImage.clearAnimation();
            // One turn (0 to 359 degrees) about the image centre each second, repeated forever at
            // constant speed; fillAfter keeps the last frame.
            Animation animation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setInterpolator(UiUtils.linearInterpolator);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setFillAfter(true);
            animation.setRepeatMode(Animation.RESTART);
            loadingImage.startAnimation(animation);
        }
    }

    /**
     * Shared by all non-loading states. INVISIBLE, not GONE, keeps both children in layout, so the
     * frame keeps its size between states.
     */
    protected void hideLoading() {
        if (loadingImage != null) {
            loadingImage.setVisibility(View.INVISIBLE);
            if (playIcon != null) {
                playIcon.setVisibility(View.VISIBLE);
            }

            loadingImage.clearAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the endless rotation when the row leaves the window.
        hideLoading();
    }
}
